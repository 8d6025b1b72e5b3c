/*
 * Builds the targeting stores the way the host does: through DelegatingSqlStoreFactory, with a
 * DriverManagerDataSource bound in a freshly activated JNDI context and a component manager that
 * returns the recording jobScheduler for every name. Many tests run once per URL, against
 * in-memory H2 and the local PostgreSQL and MySQL servers. Together they cover the visitor,
 * request log and statistics stores, cleanup scheduling, settings errors, monitoring of a database
 * that does not answer, and how lock timeouts and deadlocks surface. Each job handed to the
 * scheduler lands in scheduled, where tests inspect it, and the scheduler is shut down after every
 * test.
 */
package com.talvovia.cms.targeting.storage.sql;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovia.cms7.targeting.data.Average;
import com.talvovia.cms7.targeting.data.RequestLogEntry;
import com.talvovia.cms7.targeting.data.RequestLogEntryImpl;
import com.talvovia.cms7.targeting.data.VisitorData;
import com.talvovia.cms7.targeting.statistics.ConstantAverage;
import com.talvovia.cms7.targeting.storage.BulkLoadingStore;
import com.talvovia.cms7.targeting.storage.CronJob;
import com.talvovia.cms7.targeting.storage.DataStoreCreationException;
import com.talvovia.cms7.targeting.storage.DataStoreMergeException;
import com.talvovia.cms7.targeting.storage.DataStoreTimeoutException;
import com.talvovia.cms7.targeting.storage.FixedDelayJob;
import com.talvovia.cms7.targeting.storage.JobScheduler;
import com.talvovia.cms7.targeting.storage.RequestLogStore;
import com.talvovia.cms7.targeting.storage.VisitorStore;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.IntStream;

import org.hippoecm.hst.core.container.ComponentManager;
import org.hippoecm.hst.site.HstServices;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The stores as the targeting host gets them: through DelegatingSqlStoreFactory, with the
 * DataSource bound in JNDI, on H2 and on the PostgreSQL and MariaDB of this machine.
 */
class SqlStoreFactoryTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes.
     * DriverManagerDataSource opens a new connection for each request, so without this setting the
     * rows would be gone between store calls.
     */
    static final String H2 = "jdbc:h2:mem:targeting;DB_CLOSE_DELAY=-1";
    static final String POSTGRES = "jdbc:postgresql://127.0.0.1:5432/test";
    static final String MYSQL = "jdbc:mysql://127.0.0.1:3306/test";
    /**
     * One day in milliseconds, 86,400,000, used to age rows relative to the current time; for
     * example, now - 3 * DAY is past a two-day maximum age and now - DAY is within it.
     */
    static final long DAY = TimeUnit.DAYS.toMillis(1);

    final ObjectMapper mapper = new ObjectMapper();
    /**
     * Holds jobs in the order the factory hands them to the scheduler. JUnit creates a new test
     * instance per method by default, so the list starts empty in each test and tests read its
     * index 0.
     */
    final List<Object> scheduled = new ArrayList<>();
    DriverManagerDataSource dataSource;
    /**
     * Fixed-delay jobs are only recorded and are not passed to super.addJob. Cron jobs are
     * recorded and also passed on, which the expiry test relies on to see expired rows actually
     * deleted.
     */
    final JobScheduler jobScheduler = new JobScheduler() {
        @Override
        public void addJob(final FixedDelayJob job) {
            scheduled.add(job);
        }

        @Override
        public void addJob(final CronJob job) {
            scheduled.add(job);
            super.addJob(job);
        }
    };

    /**
     * Shuts down the scheduler after every test, since cron jobs scheduled in a test were handed
     * to it.
     */
    @AfterEach
    void stopScheduledJobs() {
        jobScheduler.shutdown();
    }

    /**
     * PostgreSQL URLs log in as postgres; every other URL, H2 included, logs in as root. The
     * password is empty in both cases.
     */
    static DriverManagerDataSource dataSource(final String url) {
        return new DriverManagerDataSource(url, url.contains("postgresql") ? "postgres" : "root", "");
    }

    /**
     * Binds a new data source in JNDI, installs the component manager, fills the property map and
     * initializes a factory. The data source is also kept in the dataSource field, so tests can
     * open their own connections on it or change its URL under the running factory. Extra settings
     * come as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
     */
    DelegatingSqlStoreFactory factory(final String url, final String... settings) throws Exception {
        dataSource = dataSource(url);
        // Activating an empty builder drops the bindings of earlier calls, so the name given as
        // the dataSource property can only reach this test's data source.
        SimpleNamingContextBuilder.emptyActivatedContextBuilder().bind("java:comp/env/jdbc/targeting", dataSource);
        HstServices.setComponentManager(new ComponentManager() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T getComponent(final String name) {
                // Whatever component name is asked for, the factory gets the recording scheduler.
                return (T) jobScheduler;
            }
        });
        final Map<String, Object> properties = new HashMap<>();
        properties.put("dataSource", "jdbc/targeting");
        // The tests expect table names such as junit_visitors and job names such as
        // sql:delete-expired-junit_visitors, so this padded prefix must be used trimmed.
        properties.put("tablePrefix", " junit_ ");
        for (int i = 0; i < settings.length; i += 2) {
            properties.put(settings[i], settings[i + 1]);
        }
        final DelegatingSqlStoreFactory factory = new DelegatingSqlStoreFactory();
        factory.initialize(properties);
        return factory;
    }

    static VisitorData visitor(final long lastAccessTime, final String name) {
        final VisitorData data = new VisitorData();
        data.setLastAccessTime(lastAccessTime);
        data.setField("name", name);
        return data;
    }

    @ParameterizedTest
    @ValueSource(strings = {H2, POSTGRES, MYSQL})
    void picksTheDialectFromTheProductName(final String url) throws Exception {
        // The expected class follows from the URL text, and the cache key must begin with that
        // class name and an opening brace, e.g. H2StoreFactory{ for the H2 URL.
        final Class<?> chosen = url.contains("h2") ? H2StoreFactory.class
                : url.contains("postgresql") ? PostgreSQLStoreFactory.class : MySQLStoreFactory.class;
        final String key = factory(url).getStoreCacheKey();
        assertTrue(key.startsWith(chosen.getName() + "{"), key);
    }

    @ParameterizedTest
    @ValueSource(strings = {H2, POSTGRES, MYSQL})
    void visitorStoreStoresReadsAndClears(final String url) throws Exception {
        final VisitorStore store = factory(url).createVisitorStore(mapper);
        // Rows from earlier runs stay in the local servers, and H2 keeps them for as long as the
        // JVM runs, so the store is emptied first.
        store.clearVisitorData();
        final long now = System.currentTimeMillis();
        store.storeVisitorData("a", visitor(now - 3000, "Ada"));
        // Storing "a" a second time must replace the first row, not add to it: the name reads back
        // as "Ada again", and truncate later counts three rows, not four.
        store.storeVisitorData("a", visitor(now - 1000, "Ada again"));
        final Map<String, String> batch = new LinkedHashMap<>();
        batch.put("b", mapper.writeValueAsString(visitor(now - 2000, "Bo")));
        batch.put("c", mapper.writeValueAsString(visitor(now + 5000, "Cy")));
        // The visitor store from this factory is also a BulkLoadingStore. Its loader takes a map
        // from visitor id to JSON text.
        final BulkLoadingStore.BulkLoader loader = ((BulkLoadingStore) store).getBulkLoader();
        loader.bulkStore(batch);

        assertEquals("Ada again", store.retrieveVisitorData("a").getFields().get("name"));
        assertNull(store.retrieveVisitorData("nobody"));
        // The last access times are a at now-1000, b at now-2000 and c at now+5000. Asking up to
        // now returns a then b, newest first, and leaves out c, which lies after now.
        assertEquals(Arrays.asList("a", "b"), new ArrayList<>(store.retrieveLatestVisitors(now, 10).keySet()));
        // With now+5000 as the bound and a limit of 1, only the newest visitor, c, comes back.
        assertEquals(Arrays.asList("c"), new ArrayList<>(store.retrieveLatestVisitors(now + 5000, 1).keySet()));
        assertEquals(3, loader.truncate());
        // After truncate the table is empty, so clearing it reports zero rows.
        assertEquals(0, store.clearVisitorData());
    }

    @Test
    void visitorsAreReadByManyThreadsAtOnce() throws Exception {
        final VisitorStore store = factory(H2).createVisitorStore(mapper);
        // Submitting the parallel stream from inside this pool runs its 8000 lookups on the pool's
        // eight workers, so up to eight threads read the store at once. Every lookup of the
        // missing id must give null.
        final ForkJoinPool readers = new ForkJoinPool(8);
        assertTrue(readers.submit(() -> IntStream.range(0, 8000).parallel()
                .allMatch(i -> store.retrieveVisitorData("nobody") == null)).get());
        readers.shutdown();
    }

    @ParameterizedTest
    @ValueSource(strings = {H2, POSTGRES, MYSQL})
    void aBatchThatFailsPartWayStoresNoneOfItsRows(final String url) throws Exception {
        final DelegatingSqlStoreFactory factory = factory(url);
        final SqlVisitorStore visitors = (SqlVisitorStore) factory.createVisitorStore(mapper);
        final RequestLogStore requestLog = factory.createRequestLogStore(mapper);
        visitors.clearVisitorData();
        ((BulkLoadingStore) requestLog).getBulkLoader().truncate();
        // The test relies on a 37-character id being rejected by the database, which makes the
        // second row of each batch below fail after the first.
        final String tooLong = "x".repeat(37);

        assertThrows(RuntimeException.class, () -> requestLog.storeLogEntries(Arrays.asList(
                new RequestLogEntryImpl("a", new Date(1)), new RequestLogEntryImpl(tooLong, new Date(2)))));
        // The first entry in the batch was valid. A first request time of 0, the value an empty
        // log reports, shows it was not kept either.
        assertEquals(0, requestLog.getFirstRequestTime());
        if (!url.equals(H2)) { // the H2 visitor store stores a batch one visitor at a time
            // The same rule holds for a visitor batch: the failure of the long id must leave
            // visitor a unstored too.
            assertThrows(RuntimeException.class, () -> visitors.storeVisitorData(Arrays.asList("a", tooLong),
                    Arrays.asList(visitor(1, "a"), visitor(1, "x"))));
            assertNull(visitors.retrieveVisitorData("a"));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {H2, POSTGRES, MYSQL})
    void requestLogStoreStoresAndReads(final String url) throws Exception {
        final RequestLogStore store = factory(url).createRequestLogStore(mapper);
        final BulkLoadingStore.BulkLoader loader = ((BulkLoadingStore) store).getBulkLoader();
        // Four entries are stored in all: a at 100 on its own, a at 300 and b at 200 in one batch,
        // and a at 400 through the bulk loader.
        loader.truncate();
        store.storeLogEntry(new RequestLogEntryImpl("a", new Date(100)));
        store.storeLogEntries(Arrays.asList(new RequestLogEntryImpl("a", new Date(300)), new RequestLogEntryImpl("b", new Date(200))));
        final Map<String, String> batch = new HashMap<>();
        // The map key is not taken as the visitor id. The entry's own id, a, comes from the JSON,
        // as the interval read and the count of four rows below show.
        batch.put("ignored", mapper.writeValueAsString(new RequestLogEntryImpl("a", new Date(400))));
        loader.bulkStore(batch);

        final List<Long> visitorTimes = new ArrayList<>();
        // These are the entries of a up to and including 300, newest first: 300, then 100. The
        // entry at 400 lies after the bound.
        store.retrieveLogEntries("a", 300, 10).forEach(e -> visitorTimes.add(e.getTimestamp().getTime()));
        assertEquals(Arrays.asList(300L, 100L), visitorTimes);
        // Taken in time order, only b at 200, a at 300 and a at 400 give b, a, a. So the interval
        // leaves out its start at 100, includes its end at 400 and runs oldest first. A limit of
        // -1 lets at least three entries through, while a limit of 1 caps the result at one.
        final List<RequestLogEntry> interval = store.retrieveInterval(100, 400, -1);
        assertEquals(Arrays.asList("b", "a", "a"), Arrays.asList(interval.get(0).getVisitorId(), interval.get(1).getVisitorId(), interval.get(2).getVisitorId()));
        assertEquals(1, store.retrieveInterval(100, 400, 1).size());
        // This is the earliest stored timestamp; once truncate removes all four rows, it drops to
        // 0.
        assertEquals(100, store.getFirstRequestTime());
        assertEquals(4, loader.truncate());
        assertEquals(0, store.getFirstRequestTime());
    }

    @ParameterizedTest
    @ValueSource(strings = {H2, POSTGRES, MYSQL})
    void statisticsStoreSharesTheAverageOverClusterNodes(final String url) throws Exception {
        final DelegatingSqlStoreFactory factory = factory(url);
        // Stores for different node ids come from one factory and share the same rows. Node-1's
        // second value replaces its first, so the reader average combines 0.5 at weight 10 with
        // node-2's 0.8 at weight 30: (5 + 24) / 40 = 0.725, with weight 40. Had both node-1 values
        // counted, the weight would be 41. The writer persona is kept apart.
        final SqlStatisticsStore node1 = (SqlStatisticsStore) factory.createStatisticsStore("node-1");
        node1.clearPersonaAverages();
        node1.storeLocalPersonaAverage("reader", new ConstantAverage(0.1, 1));
        node1.storeLocalPersonaAverage("reader", new ConstantAverage(0.5, 10));
        factory.createStatisticsStore("node-2").storeLocalPersonaAverage("reader", new ConstantAverage(0.8, 30));
        factory.createStatisticsStore("node-2").storeLocalPersonaAverage("writer", new ConstantAverage(0.3, 5));

        final Average shared = node1.retrieveSharedPersonaAverage("reader");
        assertEquals(0.725, shared.getValue(), 1e-9);
        assertEquals(40, shared.getWeight(), 1e-9);
        // An unknown persona gives an average of weight 0 rather than null.
        assertEquals(0, node1.retrieveSharedPersonaAverage("nobody").getWeight());
    }

    @ParameterizedTest
    @ValueSource(strings = {H2, POSTGRES, MYSQL})
    void expiredRowsAreDeletedByTheScheduledCronJob(final String url) throws Exception {
        // Rows expire after two days, and the cron trigger is meant to fire at once, so the
        // visitor cleanup should run shortly after it is scheduled.
        final DelegatingSqlStoreFactory factory = factory(url, "maxAgeDays", "2", "cleanupJobCronTrigger", "* * * * * *");
        final VisitorStore visitors = factory.createVisitorStore(mapper);
        final RequestLogStore requestLog = factory.createRequestLogStore(mapper);
        visitors.clearVisitorData();
        ((BulkLoadingStore) requestLog).getBulkLoader().truncate();
        final long now = System.currentTimeMillis();
        visitors.storeVisitorData("old", visitor(now - 3 * DAY, "old"));
        visitors.storeVisitorData("new", visitor(now - DAY, "new"));
        requestLog.storeLogEntries(Arrays.asList(new RequestLogEntryImpl("old", new Date(now - 3 * DAY)),
                new RequestLogEntryImpl("new", new Date(now - DAY))));

        // Called directly on the request log. Of the entries at three days and one day old, only
        // the newer remains, so its time becomes the first request time.
        requestLog.deleteExpired();
        assertEquals(now - DAY, requestLog.getFirstRequestTime());

        factory.scheduleVisitorCleanup(visitors);
        // The first recorded job is the visitor cleanup, and its name carries the trimmed table
        // name.
        assertEquals("sql:delete-expired-junit_visitors", ((CronJob) scheduled.get(0)).getName());
        // Polls up to 50 times at 100 ms, about five seconds, for the cron job to delete the old
        // visitor; the new visitor must survive.
        for (int i = 0; i < 50 && visitors.retrieveVisitorData("old") != null; i++) {
            Thread.sleep(100);
        }
        assertNull(visitors.retrieveVisitorData("old"));
        assertEquals("new", visitors.retrieveVisitorData("new").getFields().get("name"));
    }

    @Test
    void cleanupRunsWithAFixedDelayOnlyWhenMaxAgeIsSet() throws Exception {
        // A maxAgeDays of 0 leads to no cleanup job being scheduled.
        final DelegatingSqlStoreFactory defaults = factory(H2, "maxAgeDays", "0");
        defaults.scheduleVisitorCleanup(defaults.createVisitorStore(mapper));
        assertTrue(scheduled.isEmpty());

        // With a positive maxAgeDays and no cron trigger, cleanup becomes a fixed-delay job that
        // first runs after 10 seconds and then repeats hourly.
        final DelegatingSqlStoreFactory factory = factory(H2, "maxAgeDays", "7");
        factory.scheduleRequestLogCleanup(factory.createRequestLogStore(mapper));
        final FixedDelayJob job = (FixedDelayJob) scheduled.get(0);
        assertEquals("sql:delete-expired-junit_requestlog", job.getName());
        assertEquals(10000L, job.getInitialDelay());
        assertEquals(TimeUnit.HOURS.toMillis(1), job.getDelay());
    }

    @Test
    void maxAgeDaysFallsBackToPerStoreDefaults() throws Exception {
        final H2StoreFactory factory = new H2StoreFactory();
        // The data source goes straight to the H2 factory, with no JNDI involved. A negative
        // maxAgeDays falls back to 35 days for request logs and 60 for visitors, while a positive
        // value applies to both. The same factory takes new settings when initialized again. A
        // non-numeric value throws NumberFormatException itself, not DataStoreCreationException.
        factory.setDataSource(dataSource(H2));
        factory.initialize(new HashMap<>(Map.of("maxAgeDays", "-3")));
        assertEquals(35, factory.getRequestLogsMaxAgeDays());
        assertEquals(60, factory.getVisitorsMaxAgeDays());
        factory.initialize(new HashMap<>(Map.of("maxAgeDays", "7")));
        assertEquals(7, factory.getRequestLogsMaxAgeDays());
        assertEquals(7, factory.getVisitorsMaxAgeDays());
        assertThrows(NumberFormatException.class, () -> factory.initialize(new HashMap<>(Map.of("maxAgeDays", "week"))));
    }

    @Test
    void badSettingsAndUnknownProductsFailCreation() throws Exception {
        final DelegatingSqlStoreFactory factory = new DelegatingSqlStoreFactory();
        // Each case must end in DataStoreCreationException: no dataSource property, a cron trigger
        // that does not parse, a jdbc:mariadb URL on the MySQL port, and a JNDI name with nothing
        // bound to it.
        assertThrows(DataStoreCreationException.class, () -> factory.initialize(new HashMap<>()));
        assertThrows(DataStoreCreationException.class, () -> factory(H2, "cleanupJobCronTrigger", "every night"));
        assertThrows(DataStoreCreationException.class, () -> factory("jdbc:mariadb://127.0.0.1:3306/test"));
        // Activates an empty JNDI context, so the lookup of jdbc/none finds nothing.
        SimpleNamingContextBuilder.emptyActivatedContextBuilder();
        assertThrows(DataStoreCreationException.class, () -> factory.initialize(new HashMap<>(Map.of("dataSource", "jdbc/none"))));
    }

    @ParameterizedTest
    @ValueSource(strings = {H2, POSTGRES, MYSQL})
    void monitorIsDownAndStoresFailWithTheErrorWhenTheDatabaseDoesNotAnswer(final String url) throws Exception {
        final DelegatingSqlStoreFactory factory = factory(url);
        assertTrue(factory.createStoreStateMonitor().isUp());
        // The factory keeps using the same data source object, so moving its URL to port 1 on
        // loopback makes its later connections fail. For H2, a TCP URL replaces the in-memory one.
        dataSource.setUrl(url.startsWith("jdbc:h2") ? "jdbc:h2:tcp://127.0.0.1:1/none" : url.replaceAll(":(5432|3306)/", ":1/"));
        assertFalse(factory.createStoreStateMonitor().isUp());
        for (Executable create : new Executable[]{() -> factory.createVisitorStore(mapper),
                () -> factory.createRequestLogStore(mapper), () -> factory.createStatisticsStore("node-1")}) {
            // Each store creation must fail with DataStoreCreationException, and its cause must be
            // the SQLException from connecting.
            final Throwable cause = assertThrows(DataStoreCreationException.class, create).getCause();
            assertTrue(cause instanceof SQLException, String.valueOf(cause));
        }
    }

    @Test
    void monitorIsDownWithinSecondsWhenAnOpenConnectionStopsAnswering() throws Exception {
        final AtomicBoolean answering = new AtomicBoolean(true);
        // A proxy on a free loopback port, taking one connection, sits between the data source and
        // the local PostgreSQL server. This lets the test silence an open connection without
        // closing it.
        try (ServerSocket proxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            final Thread acceptor = new Thread(() -> {
                try (Socket client = proxy.accept(); Socket server = new Socket("127.0.0.1", 5432)) {
                    forward(server, client, answering);
                    // Copying from server to client runs on its own thread. Joining the
                    // client-to-server thread keeps both sockets open until the client side ends.
                    forward(client, server, answering).join();
                } catch (Exception closed) {
                    // the test is over
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
            // Passing true as suppressClose keeps the single connection open across uses, so the
            // monitor's second check goes over the same connection, which is now silent.
            final SingleConnectionDataSource pooled = new SingleConnectionDataSource(
                    POSTGRES.replace(":5432/", ":" + proxy.getLocalPort() + "/"), "postgres", "", true);
            final SqlStoreStateMonitor monitor = new SqlStoreStateMonitor(pooled);
            assertTrue(monitor.isUp());
            answering.set(false);
            // Once answering is off, bytes are read and dropped in both directions. The check must
            // then return false within ten seconds; assertTimeoutPreemptively aborts it if it
            // hangs.
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertFalse(monitor.isUp()));
            pooled.destroy();
        }
    }

    /** Copies what one side sends to the other while answering is set, and drops it after. */
    static Thread forward(final Socket from, final Socket to, final AtomicBoolean answering) {
        // Reads until end of stream or an IOException. While answering is false, bytes are still
        // read, which keeps the sender from blocking, but they are not written on. The thread is a
        // daemon, so it does not keep the JVM running.
        final Thread thread = new Thread(() -> {
            final byte[] buffer = new byte[8192];
            try {
                for (int n; (n = from.getInputStream().read(buffer)) > 0; ) {
                    if (answering.get()) {
                        to.getOutputStream().write(buffer, 0, n);
                    }
                }
            } catch (IOException closed) {
                // the other side has gone
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    @Test
    void aStoreBlockedPastItsTimeoutOrDeadlockedFailsWithItsException() throws Exception {
        // Runs only on MySQL.
        final VisitorStore store = factory(MYSQL).createVisitorStore(mapper);
        store.clearVisitorData();
        store.storeVisitorData("a", visitor(1, "a"));
        store.storeVisitorData("b", visitor(1, "b"));
        try (Connection other = dataSource.getConnection(); Statement statement = other.createStatement()) {
            other.setAutoCommit(false);
            // With auto-commit off, the row locks this update takes on a and b stay with 'other'
            // until the rollback below.
            statement.executeUpdate("UPDATE junit_visitors SET lastAccessTime = 2 WHERE visitorId IN ('a', 'b')");
            // A single store of a now waits on that lock and must fail with
            // DataStoreTimeoutException.
            assertThrows(DataStoreTimeoutException.class, () -> store.storeVisitorData("a", visitor(3, "a")));

            // 'other' holds a and b; the store's batch takes c, then waits for a; 'other' then asks for c
            final CompletableFuture<Void> batch = CompletableFuture.runAsync(() -> ((SqlVisitorStore) store)
                    .storeVisitorData(Arrays.asList("c", "a"), Arrays.asList(visitor(4, "c"), visitor(4, "a"))));
            Thread.sleep(300); // the batch has taken c and waits for a
            statement.executeQuery("SELECT * FROM junit_visitors WHERE visitorId = 'c' FOR UPDATE");
            // join wraps the failure in a CompletionException, so the store's
            // DataStoreMergeException is its cause.
            final Exception e = assertThrows(Exception.class, batch::join);
            assertTrue(e.getCause() instanceof DataStoreMergeException, e.toString());
            // Releases the locks 'other' still holds.
            other.rollback();
        }
    }
}
