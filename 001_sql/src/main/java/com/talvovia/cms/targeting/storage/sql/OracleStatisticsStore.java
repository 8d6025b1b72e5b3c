/*
 * Oracle variant of the statistics store: it defines the per-node table and a MERGE-based upsert
 * keyed by cluster node and persona hash. Both statements are set before the base initialize()
 * runs, so any use there sees the Oracle forms.
 */
package com.talvovia.cms.targeting.storage.sql;

import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Oracle-specific StatisticsStore implementation.
 */
public class OracleStatisticsStore extends SqlStatisticsStore {

    public OracleStatisticsStore(final DataSource dataSource, final String clusterNodeId,
                                 final String tablePrefix) throws SQLException {
        super(dataSource, clusterNodeId, tablePrefix);
    }

    @Override
    protected void initialize() throws SQLException {
        // personaId may be up to 4000 characters, so rows are matched on the 32-character
        // personaIdHash instead. NUMBER(19,4) keeps four decimals, so an average of 0.12345 is
        // stored as 0.1235.
        createTableStatement =
                "CREATE TABLE " + tableName + " (" +
                "clusterNodeId VARCHAR2(255) NOT NULL" +
                ", personaId VARCHAR2(4000) NOT NULL" +
                ", personaIdHash VARCHAR2(32) NOT NULL" +
                ", averageValue NUMBER(19,4) NOT NULL" +
                ", averageWeight NUMBER(19,4) NOT NULL" +
                ")";
        // The five placeholders bind in the order clusterNodeId, personaId, personaIdHash,
        // averageValue, averageWeight into a one-row source from sys.DUAL. A matched row keeps its
        // key columns and updates the other three; an unmatched row is inserted with all five.
        mergeStatement =
                "MERGE INTO " + tableName + " D " +
                "USING (select ? clusterNodeId, ? personaId, ? personaIdHash, ? averageValue, ? averageWeight FROM sys.DUAL) S " +
                "ON (D.clusterNodeId = S.clusterNodeId AND D.personaIdHash = S.personaIdHash)" +
                " WHEN MATCHED THEN UPDATE SET " +
                "D.personaId=S.personaId, D.averageValue=S.averageValue, D.averageWeight=S.averageWeight " +
                "WHEN NOT MATCHED THEN INSERT " +
                "(D.clusterNodeId, D.personaId, D.personaIdHash, D.averageValue, D.averageWeight) " +
                "VALUES (S.clusterNodeId, S.personaId, S.personaIdHash, S.averageValue, S.averageWeight)";

        super.initialize();
    }
}
