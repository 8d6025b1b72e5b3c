/*
 * Builds the three Oracle-dialect stores (request log, visitor and statistics) from the data
 * source and table prefix shared through AbstractSqlStoreFactory. Each method is a single
 * constructor call, and any SQLException from it is rethrown as DataStoreCreationException with
 * the original as cause, so callers deal with one checked type.
 */
package com.talvovia.cms.targeting.storage.sql;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovia.cms7.targeting.storage.DataStoreCreationException;
import com.talvovia.cms7.targeting.storage.RequestLogStore;
import com.talvovia.cms7.targeting.storage.StatisticsStore;

import java.sql.SQLException;

/**
 * Oracle implementation of all supported model store accessors.
 */
public class OracleStoreFactory extends AbstractSqlStoreFactory {


    @Override
    public RequestLogStore createRequestLogStore(final ObjectMapper mapper) throws DataStoreCreationException {
        try {
            // Request logs take their own limit from getRequestLogsMaxAgeDays(), separate from the
            // visitor limit used below.
            return new OracleRequestLogStore(dataSource, mapper, tablePrefix, getRequestLogsMaxAgeDays());
        } catch (SQLException e) {
            throw new DataStoreCreationException("Failed to initialize oracle request log store", e);
        }
    }

    @Override
    public SqlVisitorStore createVisitorStore(ObjectMapper mapper) throws DataStoreCreationException {
        try {
            return new OracleVisitorStore(dataSource, mapper, tablePrefix, getVisitorsMaxAgeDays());
        } catch (SQLException e) {
            throw new DataStoreCreationException("Failed to create oracle visitor store", e);
        }
    }

    @Override
    public StatisticsStore createStatisticsStore(final String clusterNodeId) throws DataStoreCreationException {
        try {
            // No age limit is passed; the statistics store receives only the node id and the
            // prefix.
            return new OracleStatisticsStore(dataSource, clusterNodeId, tablePrefix);
        } catch (SQLException e) {
            throw new DataStoreCreationException("Failed to create oracle statistics store", e);
        }
    }
}
