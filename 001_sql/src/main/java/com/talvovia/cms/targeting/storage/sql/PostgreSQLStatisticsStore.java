/*
 * PostgreSQL variant of the statistics store: it replaces only the upsert statement and sets no
 * table definition of its own.
 */
package com.talvovia.cms.targeting.storage.sql;

import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * PostgreSQL-specific StatisticsStore implementation.
 */
public class PostgreSQLStatisticsStore extends SqlStatisticsStore {

    public PostgreSQLStatisticsStore(final DataSource dataSource, final String clusterNodeId,
                                     final String tablePrefix) throws SQLException {
        super(dataSource, clusterNodeId, tablePrefix);
    }

    @Override
    protected void initialize() throws SQLException {
        // ON CONFLICT needs a unique index or constraint on exactly (clusterNodeId,
        // personaIdHash), or PostgreSQL rejects the statement. EXCLUDED names the row that failed
        // to insert, so a conflict overwrites every column with the new values. The placeholders
        // bind in the order clusterNodeId, personaId, personaIdHash, averageValue, averageWeight.
        mergeStatement =
                "INSERT INTO " + tableName + " " +
                "(clusterNodeId, personaId, personaIdHash, averageValue, averageWeight) " +
                "VALUES (?,?,?,?,?) " +
                "ON CONFLICT(clusterNodeId, personaIdHash) " +
                "DO UPDATE SET " +
                "clusterNodeId=EXCLUDED.clusterNodeId, " +
                "personaId=EXCLUDED.personaId, " +
                "personaIdHash=EXCLUDED.personaIdHash, " +
                "averageValue=EXCLUDED.averageValue, " +
                "averageWeight=EXCLUDED.averageWeight";
        super.initialize();
    }


}
