/*
 * Reads SQL store settings from a property map, builds the SQL-backed request log, statistics,
 * visitor and state-monitor stores on one shared DataSource, and schedules expiry jobs for them.
 * initialize must run first: it resolves the DataSource (unless one was set beforehand), the table
 * prefix, the maximum age and an optional cron trigger, and every create and schedule method reads
 * those fields. Database-specific subclasses override the create methods to return their own store
 * classes while reusing this configuration and the cleanup scheduling.
 */
package com.talvovia.cms.targeting.storage.sql;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovia.cms7.targeting.storage.AbstractDataStoreFactory;
import com.talvovia.cms7.targeting.storage.CronJob;
import com.talvovia.cms7.targeting.storage.DataExpirationEnabledStore;
import com.talvovia.cms7.targeting.storage.DataStoreCreationException;
import com.talvovia.cms7.targeting.storage.FixedDelayJob;
import com.talvovia.cms7.targeting.storage.JobScheduler;
import com.talvovia.cms7.targeting.storage.RequestLogStore;
import com.talvovia.cms7.targeting.storage.StatisticsStore;
import com.talvovia.cms7.targeting.storage.StoreStateMonitor;
import com.talvovia.cms7.targeting.storage.VisitStore;
import com.talvovia.cms7.targeting.storage.VisitorStore;

import java.sql.SQLException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.hippoecm.hst.site.HstServices;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.support.CronTrigger;

public abstract class AbstractSqlStoreFactory extends AbstractDataStoreFactory {

    private static final Logger log = LoggerFactory.getLogger(AbstractSqlStoreFactory.class);

    public final static String DATA_SOURCE_PROP = "dataSource";
    public final static String TABLE_PREFIX_PROP = "tablePrefix";
    public final static String MAX_AGE_PROP = "maxAgeDays";
    public final static String CLEANUP_JOB_CRON_TRIGGER = "cleanupJobCronTrigger";

    /**
     * The four keys initialize understands; any other key in the map is logged as unknown but does
     * not fail initialization.
     */
    private final static Collection<String> supportedProperties = Arrays.asList(
            DATA_SOURCE_PROP,
            TABLE_PREFIX_PROP,
            MAX_AGE_PROP,
            CLEANUP_JOB_CRON_TRIGGER);

    protected DataSource dataSource;
    protected String tablePrefix = "";
    /**
     * -1 means no usable maxAgeDays property was given: stores then get the per-type defaults from
     * getMaxAgeDays, and scheduleCleanupJobIfNeeded schedules nothing.
     */
    protected int maxAgeDays = -1;
    /**
     * Null unless cleanupJobCronTrigger was configured; null selects the fixed-delay job in
     * scheduleCleanupJobIfNeeded.
     */
    private Trigger cleanupJobCronTrigger;

    /**
     * Resolves the name in the dataSource property relative to the JNDI context java:comp/env. A
     * missing key or a failed lookup becomes DataStoreCreationException; the object found is cast
     * to DataSource without a type check.
     */
    protected static DataSource lookupDataSource(final Map<String, Object> properties) throws DataStoreCreationException {
        if (!properties.containsKey(DATA_SOURCE_PROP)) {
            throw new DataStoreCreationException("Missing required property '" + DATA_SOURCE_PROP + "'");
        }

        final String dataSourceName = properties.get(DATA_SOURCE_PROP).toString();

        try {
            final Context context = new InitialContext();
            final Context envContext = (Context) context.lookup("java:comp/env");

            return (DataSource) envContext.lookup(dataSourceName);
        } catch (NamingException e) {
            throw new DataStoreCreationException("Failed to lookup SQL Store DataSource: " + dataSourceName, e);
        }
    }

    /**
     * Lets a caller supply an already resolved DataSource before initialize, which then skips the
     * JNDI lookup.
     */
    protected void setDataSource(final DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public void initialize(final Map<String, Object> properties) throws DataStoreCreationException {
        super.initialize(properties);

        // Looks up only when no DataSource was injected through setDataSource.
        if (dataSource == null) {
            this.dataSource = lookupDataSource(properties);
        }


        if (properties.containsKey(TABLE_PREFIX_PROP)) {

            // Trimmed before being handed to every store as its table prefix.
            this.tablePrefix = properties.get(TABLE_PREFIX_PROP).toString().trim();
        }

        if (properties.containsKey(MAX_AGE_PROP)) {
            // A non-numeric value throws NumberFormatException out of initialize. Values below one
            // fall back to -1, so "0" behaves as if the property were absent, while "90" gives
            // both request logs and visitors 90 days and enables cleanup jobs.
            this.maxAgeDays = Integer.parseInt(properties.get(MAX_AGE_PROP).toString());
            if (this.maxAgeDays < 1) {
                log.warn("Ignoring {} property because it's less than one", MAX_AGE_PROP);
                this.maxAgeDays = -1;
            } else {
                log.debug("max age days = '{}'", this.maxAgeDays);
            }
        }

        if (properties.containsKey(CLEANUP_JOB_CRON_TRIGGER)) {
            final String cronTriggerString = properties.get(CLEANUP_JOB_CRON_TRIGGER).toString();

            log.debug("Converting string property '{}' with value '{}' to a cron trigger", CLEANUP_JOB_CRON_TRIGGER, cronTriggerString);

            try {
                // Spring's CronTrigger rejects a malformed expression with
                // IllegalArgumentException, turned here into a creation failure so the bad value
                // is reported during initialization.
                this.cleanupJobCronTrigger = new CronTrigger(cronTriggerString);
            } catch (IllegalArgumentException e ) {
                throw new DataStoreCreationException(String.format("Property '%s' has an invalid value '%s'",
                        CLEANUP_JOB_CRON_TRIGGER, cronTriggerString), e);
            }
        }

        for (String key: properties.keySet()) {
            if (!supportedProperties.contains(key)) {
                log.warn("Unknown configuration property: {}", key);
            }
        }
    }

    @Override
    public RequestLogStore createRequestLogStore(final ObjectMapper mapper) throws DataStoreCreationException {
        try {
            // Request log rows use getRequestLogsMaxAgeDays; an SQLException while building the
            // store is wrapped as a creation failure.
            return new SqlRequestLogStore(dataSource, mapper, tablePrefix, getRequestLogsMaxAgeDays());
        } catch (SQLException e) {
            throw new DataStoreCreationException("Failed to initialize sql request log store", e);
        }
    }

    @Override
    public void scheduleRequestLogCleanup(final RequestLogStore requestLogStore) {
        scheduleCleanupJobIfNeeded(requestLogStore);
    }

    @Override
    public StatisticsStore createStatisticsStore(final String clusterNodeId) throws DataStoreCreationException {
        try {
            // Unlike the other stores, the statistics store receives no maximum age argument.
            return new SqlStatisticsStore(dataSource, clusterNodeId, tablePrefix);
        } catch (SQLException e) {
            throw new DataStoreCreationException("Failed to initialize sql statistics store", e);
        }
    }

    @Override
    public SqlVisitorStore createVisitorStore(final ObjectMapper mapper) throws DataStoreCreationException {
        try {
            return new SqlVisitorStore(dataSource, mapper, tablePrefix, getVisitorsMaxAgeDays());
        } catch (SQLException e) {
            throw new DataStoreCreationException("Failed to create sql visitor store", e);
        }
    }

    @Override
    public void scheduleVisitorCleanup(final VisitorStore visitorStore) {
        scheduleCleanupJobIfNeeded(visitorStore);
    }

    @Override
    public void scheduleVisitCleanup(VisitStore visitStore) {
        // SQL storage has no visit store support; this always throws.
        throw new UnsupportedOperationException("");
    }

    @Override
    public StoreStateMonitor createStoreStateMonitor() throws DataStoreCreationException {
        return new SqlStoreStateMonitor(dataSource);
    }

    /**
     * Package-private so DelegatingSqlStoreFactory can call it on its delegate. Nothing is
     * scheduled while maxAgeDays is -1, even though the stores were created with the 35 or 60 day
     * defaults. Without a cron trigger, FixedDelayJob is given 10000 ms and one hour (3,600,000
     * ms); the job name comes from the store, for AbstractSqlStore sql:delete-expired- followed by
     * its table name.
     */
    void scheduleCleanupJobIfNeeded(final DataExpirationEnabledStore store) {
        if (maxAgeDays > 0) {
            final JobScheduler jobScheduler = JobScheduler.lookup(HstServices.getComponentManager());

            if (cleanupJobCronTrigger == null) {
                jobScheduler.addJob(new FixedDelayJob(store.getExpirationJobName(),
                    store::deleteExpired, 10000L, Duration.ofHours(1).toMillis()));
            } else {
                jobScheduler.addJob(new CronJob(store.getExpirationJobName(), store::deleteExpired, cleanupJobCronTrigger));
            }
        }
    }

    protected int getRequestLogsMaxAgeDays() {
        return getMaxAgeDays(35);
    }

    protected int getVisitorsMaxAgeDays() {
        return getMaxAgeDays(60);
    }

    /**
     * Example: with the property unset maxAgeDays is -1, so request logs get 35 and visitors 60;
     * with maxAgeDays 7 both get 7.
     */
    private int getMaxAgeDays(final int defaultValue) {
        if (maxAgeDays < 0) {
            return defaultValue;
        }
        return maxAgeDays;
    }

}
