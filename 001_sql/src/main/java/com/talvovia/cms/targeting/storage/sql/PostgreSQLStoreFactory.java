/*
 * Builds the PostgreSQL-dialect request log, visitor and statistics stores from the data source
 * and table prefix inherited from AbstractSqlStoreFactory. Each creator wraps a SQLException from
 * the store constructor in DataStoreCreationException and keeps it as the cause.
 */
package com.talvovia.cms.targeting.storage.sql;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovia.cms7.targeting.storage.DataStoreCreationException;
import com.talvovia.cms7.targeting.storage.RequestLogStore;
import com.talvovia.cms7.targeting.storage.StatisticsStore;

import java.sql.SQLException;

/**
 * PostgreSQL implementation of all supported model store accessors.
 */
public class PostgreSQLStoreFactory extends AbstractSqlStoreFactory {


    @Override
    public RequestLogStore createRequestLogStore(final ObjectMapper mapper) throws DataStoreCreationException {
        try {
            // The request log age limit is read from getRequestLogsMaxAgeDays() at creation,
            // separately from the visitor limit.
            return new PostgreSQLRequestLogStore(dataSource, mapper, tablePrefix, getRequestLogsMaxAgeDays());
        } catch (SQLException e) {
            throw new DataStoreCreationException("Failed to initialize postgresql request log store", e);
        }
    }

    @Override
    public SqlVisitorStore createVisitorStore(ObjectMapper mapper) throws DataStoreCreationException {
        try {
            // The declared return type is SqlVisitorStore, so callers see the SQL base type rather
            // than the dialect class.
            return new PostgreSQLVisitorStore(dataSource, mapper, tablePrefix, getVisitorsMaxAgeDays());
        } catch (SQLException e) {
            throw new DataStoreCreationException("Failed to create postgresql visitor store", e);
        }
    }

    @Override
    public StatisticsStore createStatisticsStore(final String clusterNodeId) throws DataStoreCreationException {
        try {
            // Only the node id and the prefix reach the statistics store; it takes no age limit.
            return new PostgreSQLStatisticsStore(dataSource, clusterNodeId, tablePrefix);
        } catch (SQLException e) {
            throw new DataStoreCreationException("Failed to create postgresql statistics store", e);
        }
    }
}
