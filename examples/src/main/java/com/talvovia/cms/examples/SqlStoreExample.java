/*
 * Exercises the SQL-backed targeting stores against a database given on the command line. The
 * DataSource is bound in a fresh JNDI context, and a ComponentManager handing out one JobScheduler
 * is installed; both steps come before DelegatingSqlStoreFactory is initialized. The factory then
 * creates a visitor store, a request log store and one statistics store per cluster node. Each
 * store is filled from the input JSON, read back and printed, then expired rows are deleted,
 * cleanup jobs are scheduled and the scheduler is shut down last.
 */
package com.talvovia.cms.examples;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovia.cms.targeting.storage.sql.DelegatingSqlStoreFactory;
import com.talvovia.cms7.targeting.data.Average;
import com.talvovia.cms7.targeting.data.RequestLogEntry;
import com.talvovia.cms7.targeting.data.RequestLogEntryImpl;
import com.talvovia.cms7.targeting.data.VisitorData;
import com.talvovia.cms7.targeting.statistics.ConstantAverage;
import com.talvovia.cms7.targeting.storage.BulkLoadingStore;
import com.talvovia.cms7.targeting.storage.JobScheduler;
import com.talvovia.cms7.targeting.storage.RequestLogStore;
import com.talvovia.cms7.targeting.storage.StatisticsStore;
import com.talvovia.cms7.targeting.storage.VisitorStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hippoecm.hst.core.container.ComponentManager;
import org.hippoecm.hst.site.HstServices;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

/**
 * Does the targeting host's part for the SQL stores: binds the DataSource in JNDI, initializes the
 * factory with the settings of the input file, then stores and reads back the input's visitors,
 * request log entries and persona averages.
 * <p>
 * Usage: SqlStoreExample &lt;jdbcUrl&gt; &lt;user&gt; [&lt;password&gt;] &lt;input.json&gt;
 */
public class SqlStoreExample {

    public static void main(final String[] args) throws Exception {
        // Three or four arguments are accepted. The input file is always the last one, and the
        // password is the third only when four are given; with three, an empty password is used.
        if (args.length < 3 || args.length > 4) {
            System.err.println("Usage: SqlStoreExample <jdbcUrl> <user> [<password>] <input.json>");
            System.exit(2);
        }
        final ObjectMapper mapper = new ObjectMapper();
        final JsonNode input = mapper.readTree(new File(args[args.length - 1]));
        final String password = args.length == 4 ? args[2] : "";

        // The DataSource is bound under java:comp/env/jdbc/targeting, while the dataSource setting
        // below names it as jdbc/targeting.
        SimpleNamingContextBuilder.emptyActivatedContextBuilder()
                .bind("java:comp/env/jdbc/targeting", new DriverManagerDataSource(args[0], args[1], password));
        final JobScheduler jobScheduler = new JobScheduler();
        HstServices.setComponentManager(new ComponentManager() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T getComponent(final String name) {
                // Only a lookup by the JobScheduler class name is answered, returning the
                // scheduler shut down at the end; any other name gets null.
                return JobScheduler.class.getName().equals(name) ? (T) jobScheduler : null;
            }
        });

        final Map<String, Object> settings = new LinkedHashMap<>();
        settings.put("dataSource", "jdbc/targeting");
        // Input settings are added after dataSource and as text, so an input key named dataSource
        // replaces the JNDI name.
        input.path("settings").fields().forEachRemaining(e -> settings.put(e.getKey(), e.getValue().asText()));
        final DelegatingSqlStoreFactory factory = new DelegatingSqlStoreFactory();
        factory.initialize(settings);
        System.out.println("database product: " + factory.getDatabaseProductName());
        System.out.println("store cache key: " + factory.getStoreCacheKey());

        final VisitorStore visitorStore = factory.createVisitorStore(mapper);
        System.out.println("visitors cleared: " + visitorStore.clearVisitorData());
        final Iterator<Map.Entry<String, JsonNode>> visitors = input.path("visitors").fields();
        String firstVisitorId = null;
        final Map<String, String> batch = new LinkedHashMap<>();
        while (visitors.hasNext()) {
            final Map.Entry<String, JsonNode> visitor = visitors.next();
            // The first visitor in input order is converted to VisitorData and stored on its own.
            // Every other visitor goes into batch as its raw JSON text, and the LinkedHashMap
            // keeps input order.
            if (firstVisitorId == null) {
                firstVisitorId = visitor.getKey();
                visitorStore.storeVisitorData(firstVisitorId, mapper.treeToValue(visitor.getValue(), VisitorData.class));
            } else {
                batch.put(visitor.getKey(), mapper.writeValueAsString(visitor.getValue()));
            }
        }
        ((BulkLoadingStore) visitorStore).getBulkLoader().bulkStore(batch);
        System.out.println("visitor " + firstVisitorId + ": " + mapper.writeValueAsString(visitorStore.retrieveVisitorData(firstVisitorId)));
        printVisitors("latest visitors", visitorStore, mapper);

        final RequestLogStore requestLogStore = factory.createRequestLogStore(mapper);
        // The same cast applies to the request log store, whose table is truncated before any
        // entry is stored.
        System.out.println("request log entries truncated: " + ((BulkLoadingStore) requestLogStore).getBulkLoader().truncate());
        final List<RequestLogEntry> entries = new ArrayList<>();
        for (JsonNode entry : input.path("requestLog")) {
            entries.add(mapper.treeToValue(entry, RequestLogEntryImpl.class));
        }
        // The guard keeps get(0) off an empty list. With a single entry, subList(1, 1) is empty
        // and storeLogEntries gets no entries.
        if (!entries.isEmpty()) {
            requestLogStore.storeLogEntry(entries.get(0));
            requestLogStore.storeLogEntries(entries.subList(1, entries.size()));
        }
        // now is taken once, so the visitor's log read and both interval reads share the same
        // upper bound.
        final long now = System.currentTimeMillis();
        System.out.println("request log of " + firstVisitorId + ": " + mapper.writeValueAsString(requestLogStore.retrieveLogEntries(firstVisitorId, now, 100)));
        System.out.println("first request time: " + requestLogStore.getFirstRequestTime());
        System.out.println("request log up to now: " + mapper.writeValueAsString(requestLogStore.retrieveInterval(0, now, -1)));

        final Map<String, StatisticsStore> statisticsStores = new LinkedHashMap<>();
        final List<String> personas = new ArrayList<>();
        for (JsonNode average : input.path("personaAverages")) {
            final String node = average.path("clusterNode").asText();
            final String persona = average.path("persona").asText();
            // There is one statistics store per distinct clusterNode, created the first time that
            // node appears; it receives the local averages given for it.
            if (!statisticsStores.containsKey(node)) {
                statisticsStores.put(node, factory.createStatisticsStore(node));
            }
            statisticsStores.get(node).storeLocalPersonaAverage(persona,
                    new ConstantAverage(average.path("value").asDouble(), average.path("weight").asDouble()));
            // personas keeps each persona once, in first-seen order.
            if (!personas.contains(persona)) {
                personas.add(persona);
            }
        }
        for (String persona : personas) {
            // The shared average is read only through the first store created. The loop never runs
            // when personaAverages is empty, so next() is never called on an empty map.
            final Average shared = statisticsStores.values().iterator().next().retrieveSharedPersonaAverage(persona);
            System.out.println("shared average of " + persona + " over " + statisticsStores.keySet() + ": value "
                    + shared.getValue() + ", weight " + shared.getWeight());
        }

        // Expired rows are deleted in both stores before both are listed again, so the second
        // listings can be set against the first.
        visitorStore.deleteExpired();
        requestLogStore.deleteExpired();
        printVisitors("visitors after deleting expired rows", visitorStore, mapper);
        System.out.println("request log after deleting expired rows: " + mapper.writeValueAsString(requestLogStore.retrieveInterval(0, now, -1)));

        // Cleanup is scheduled through the factory after the deletes, and the job names each store
        // reports are printed.
        factory.scheduleVisitorCleanup(visitorStore);
        factory.scheduleRequestLogCleanup(requestLogStore);
        System.out.println("cleanup jobs scheduled: " + visitorStore.getExpirationJobName() + ", " + requestLogStore.getExpirationJobName());
        System.out.println("store state monitor up: " + factory.createStoreStateMonitor().isUp());
        // Shutting the scheduler down is the last step; main then returns without calling
        // System.exit.
        jobScheduler.shutdown();
    }

    private static void printVisitors(final String label, final VisitorStore store, final ObjectMapper mapper) throws Exception {
        System.out.println(label + ": " + mapper.writeValueAsString(store.retrieveLatestVisitors(System.currentTimeMillis(), 100)));
    }
}
