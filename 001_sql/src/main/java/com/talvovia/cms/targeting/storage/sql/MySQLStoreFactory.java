/*
 * Builds the MySQL-dialect visitor and statistics stores from the data source and table prefix
 * held by AbstractSqlStoreFactory. Each method makes one store and turns a SQLException thrown by
 * its constructor into a DataStoreCreationException.
 */
package com.talvovia.cms.targeting.storage.sql;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovia.cms7.targeting.storage.DataStoreCreationException;
import com.talvovia.cms7.targeting.storage.StatisticsStore;

import java.sql.SQLException;

/**
 * MySQL implementation of all supported model store accessors.
 */
public class MySQLStoreFactory extends AbstractSqlStoreFactory {

    @Override
    public SqlVisitorStore createVisitorStore(ObjectMapper mapper) throws DataStoreCreationException {
        try {
            // The visitor age limit is read from getVisitorsMaxAgeDays() once, here, and handed to
            // the store as a plain int.
            return new MySQLVisitorStore(dataSource, mapper, tablePrefix, getVisitorsMaxAgeDays());
        } catch (SQLException e) {
            // The whole SQLException is kept as the cause, as in the other dialect factories.
            throw new DataStoreCreationException("Failed to create mysql visitor store", e);
        }
    }

    @Override
    public StatisticsStore createStatisticsStore(final String clusterNodeId) throws DataStoreCreationException {
        try {
            // clusterNodeId is passed through unchanged, and the statistics store gets no age
            // limit.
            return new MySQLStatisticsStore(dataSource, clusterNodeId, tablePrefix);
        } catch (SQLException e) {
            throw new DataStoreCreationException("Failed to create mysql statistics store", e);
        }
    }

}
