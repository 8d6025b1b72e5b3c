/*
 * Chooses the database-specific SQL store factory by asking the configured DataSource for its
 * product name, then forwards every DataStoreFactory call to that delegate. initialize must be
 * called before any other method, because the delegate is null until then. The delegate receives
 * the already resolved DataSource before its own initialize, so the JNDI lookup happens once.
 */
package com.talvovia.cms.targeting.storage.sql;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovia.cms7.targeting.storage.DataStoreCreationException;
import com.talvovia.cms7.targeting.storage.DataStoreFactory;
import com.talvovia.cms7.targeting.storage.RequestLogStore;
import com.talvovia.cms7.targeting.storage.StatisticsStore;
import com.talvovia.cms7.targeting.storage.StoreStateMonitor;
import com.talvovia.cms7.targeting.storage.VisitStore;
import com.talvovia.cms7.targeting.storage.VisitorStore;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.sql.DataSource;

public class DelegatingSqlStoreFactory implements DataStoreFactory {
    private AbstractSqlStoreFactory delegee;
    private String databaseProductName;

    @Override
    public void initialize(final Map<String, Object> properties) throws DataStoreCreationException {

        final DataSource dataSource = AbstractSqlStoreFactory.lookupDataSource(properties);

        final String dbProductName;

        // Opens a connection only to read the product name and closes it at once; a failure here
        // aborts initialization.
        try (final Connection connection = dataSource.getConnection()) {
            dbProductName = connection.getMetaData().getDatabaseProductName();
        } catch (SQLException e) {
            throw new DataStoreCreationException("Failed to retrieve SQL Store database metadata", e);
        }

        // Matching is exact and case-sensitive on the driver-reported name, for example
        // "PostgreSQL" selects PostgreSQLStoreFactory; any other name fails initialization.
        switch(dbProductName) {
           case "MySQL":
                this.delegee = new MySQLStoreFactory();
                break;
            case "PostgreSQL":
                this.delegee = new PostgreSQLStoreFactory();
                break;
            case "Oracle":
                this.delegee = new OracleStoreFactory();
                break;
            case "H2":
                this.delegee = new H2StoreFactory();
                break;
            default:
                throw new DataStoreCreationException("Unsupported Database engine. Product name: " + dbProductName);
        }

        this.databaseProductName = dbProductName;
        // Must come before initialize on the delegate, whose initialize skips its own lookup when
        // a DataSource is already set.
        this.delegee.setDataSource(dataSource);
        this.delegee.initialize(properties);
    }

    public String getDatabaseProductName() {
        return databaseProductName;
    }

    @Override
    public RequestLogStore createRequestLogStore(final ObjectMapper mapper) throws DataStoreCreationException {
        return delegee.createRequestLogStore(mapper);
    }

    @Override
    public void scheduleRequestLogCleanup(final RequestLogStore requestLogStore) {
        // Calls the delegate's package-private scheduling helper directly, so cleanup is scheduled
        // only when the delegate has a positive maxAgeDays.
        delegee.scheduleCleanupJobIfNeeded(requestLogStore);
    }

    @Override
    public StatisticsStore createStatisticsStore(final String clusterNodeId) throws DataStoreCreationException {
        return delegee.createStatisticsStore(clusterNodeId);
    }

    @Override
    public VisitorStore createVisitorStore(final ObjectMapper mapper) throws DataStoreCreationException {
        return delegee.createVisitorStore(mapper);
    }

    @Override
    public void scheduleVisitorCleanup(final VisitorStore visitorStore) {
        delegee.scheduleVisitorCleanup(visitorStore);
    }

    @Override
    public void scheduleVisitCleanup(VisitStore visitStore) {
        // AbstractSqlStoreFactory throws UnsupportedOperationException here unless the delegate
        // overrides it.
        delegee.scheduleVisitCleanup(visitStore);
    }

    @Override
    public StoreStateMonitor createStoreStateMonitor() throws DataStoreCreationException {
        return delegee.createStoreStateMonitor();
    }

    @Override
    public String getStoreCacheKey() {
        return delegee.getStoreCacheKey();
    }

}
