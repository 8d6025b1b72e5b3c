/*
 * Supplies H2-specific statistics and visitor stores, which write with separate UPDATE and INSERT
 * statements; request log stores, the state monitor and all configuration handling come unchanged
 * from AbstractSqlStoreFactory.
 */
package com.talvovia.cms.targeting.storage.sql;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovia.cms7.targeting.storage.DataStoreCreationException;
import com.talvovia.cms7.targeting.storage.StatisticsStore;

import java.sql.SQLException;

/**
 * factory for h2 stores
 */
public class H2StoreFactory extends AbstractSqlStoreFactory {
    @Override
    public StatisticsStore createStatisticsStore(final String clusterNodeId) throws DataStoreCreationException {
        try {
            return new H2StatisticsStore(dataSource, clusterNodeId, tablePrefix);
        } catch (SQLException e) {
            throw new DataStoreCreationException("Failed to initialize h2 statistics store", e);
        }
    }

    @Override
    public SqlVisitorStore createVisitorStore(final ObjectMapper mapper) throws DataStoreCreationException {
        try {
            // Visitors keep the shared maximum age, 60 days unless maxAgeDays is configured.
            return new H2VisitorStore(dataSource, mapper, tablePrefix, getVisitorsMaxAgeDays());
        } catch (SQLException e) {
            throw new DataStoreCreationException("Failed to initialize h2 visitor store", e);
        }
    }
}
