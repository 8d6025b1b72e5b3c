package com.talvovia.cms.targeting.storage.sql;

import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * MySQL specific implementation of {@link com.talvovia.cms7.targeting.storage.StatisticsStore}.
 */
public class MySQLStatisticsStore extends SqlStatisticsStore {

    /**
     * Constructor.
     *
     * @param dataSource the {@link DataSource} for SQL connections
     * @param clusterNodeId the id of this cluster node
     */
    public MySQLStatisticsStore(final DataSource dataSource, final String clusterNodeId, final String tablePrefix) throws SQLException {
        super(dataSource, clusterNodeId, tablePrefix);
    }

    protected void initialize() throws SQLException {

        // One upsert statement instead of update-then-insert. On a duplicate key, the existing
        // row's columns are overwritten with the new values. It is set before super.initialize()
        // like the H2 statements.
        mergeStatement = "INSERT INTO " + tableName + " (clusterNodeId, personaId, personaIdHash, averageValue, averageWeight) " +
                "VALUES (?,?,?,?,?) " +
                "ON DUPLICATE KEY UPDATE clusterNodeId=VALUES(clusterNodeId), " +
                "personaId=VALUES(personaId), " +
                "personaIdHash=VALUES(personaIdHash), " +
                "averageValue=VALUES(averageValue), " +
                "averageWeight=VALUES(averageWeight)";

        super.initialize();
    }
}
