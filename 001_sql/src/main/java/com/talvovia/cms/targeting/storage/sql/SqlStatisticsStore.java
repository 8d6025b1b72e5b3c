/*
 * Keeps weighted persona averages in one SQL table with one row per cluster node and persona, so
 * each node writes its own figure and any node can read the combined view. The constructor builds
 * every statement from the prefixed table name, then creates the table and its indexes if they are
 * absent. Writes upsert the local node's row, keyed by an MD5 hash of the persona id. Reads gather
 * every node's row for that hash into a MultiAverage. Each call opens and closes its own
 * connection.
 */
package com.talvovia.cms.targeting.storage.sql;

import com.talvovia.cms7.targeting.data.Average;
import com.talvovia.cms7.targeting.statistics.ConstantAverage;
import com.talvovia.cms7.targeting.statistics.MultiAverage;
import com.talvovia.cms7.targeting.storage.DataStoreTimeoutException;
import com.talvovia.cms7.targeting.storage.StatisticsStore;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlStatisticsStore extends AbstractSqlStore implements StatisticsStore {
    private static final Logger log = LoggerFactory.getLogger(SqlStatisticsStore.class);

    /**
     * Part of the merge key, so rows written by this node never replace those of other nodes.
     */
    protected final String clusterNodeId;

    protected String createTableStatement;
    protected String mergeStatement;
    private String selectStatement;
    private String deleteStatement;

    public SqlStatisticsStore(final DataSource dataSource, final String clusterNodeId, final String tablePrefix) throws SQLException {
        super(dataSource,tablePrefix + "personastatistics", null, -1);
        this.clusterNodeId = clusterNodeId;
        createTableStatement = "CREATE TABLE " + tableName +
                "(clusterNodeId VARCHAR(255) NOT NULL, " +
                "personaId VARCHAR(4000) NOT NULL, " +
                "personaIdHash VARCHAR(32) NOT NULL, " +
                "averageValue FLOAT NOT NULL, " +
                "averageWeight FLOAT NOT NULL)";

        // Upsert on (clusterNodeId, personaIdHash): storing again for the same node and persona
        // replaces its values instead of adding a row.
        mergeStatement = "MERGE INTO " + tableName + " KEY(clusterNodeId, personaIdHash) VALUES(?,?,?,?,?)";
        selectStatement = "SELECT averageValue, averageWeight FROM " + tableName + " WHERE personaIdHash=?";
        deleteStatement = "DELETE FROM " + tableName;

        initialize();
    }

    protected void initialize() throws SQLException {
        // The upper-cased name is used when the database folds identifiers to upper case;
        // otherwise an existing table would go unfound and creation would be tried again.
        try (final Connection con = dataSource.getConnection();
             final ResultSet res = con.getMetaData().getTables(
                     null,
                     null,
                     con.getMetaData().storesUpperCaseIdentifiers() ? tableName.toUpperCase() : tableName,
                     null)) {

            if (!res.next()) {
                // table does not exist
                log.info("Creating table: {}", tableName);
                try (final Statement stmt = con.createStatement()) {
                    stmt.addBatch(createTableStatement);
                    stmt.addBatch("CREATE INDEX " + tableName + "_idx_1 on " + tableName + "(personaIdHash)");
                    stmt.addBatch("CREATE UNIQUE INDEX " + tableName + "_idx_2 on " + tableName + "(clusterNodeId, personaIdHash)");
                    stmt.setQueryTimeout(10);
                    stmt.executeBatch();
                } catch (SQLException e) {
                    log.error("Failed to create table {}: {}", tableName, e.getMessage());
                }
            }
        }

    }

    public void storeLocalPersonaAverage(final String personaId, final Average average) {
        storePersonaAverage(personaId, clusterNodeId, average);
    }

    protected void storePersonaAverage(final String personaId, final String clusterNodeId, final Average average) {
        try (final Connection con = dataSource.getConnection();
             final PreparedStatement stmt = con.prepareStatement(mergeStatement)) {
            stmt.setString(1, clusterNodeId);
            stmt.setString(2, personaId);
            // Lookups and indexes use the hash, because personaId itself may be up to 4000
            // characters.
            stmt.setString(3, getPersonaIdHash(personaId));
            stmt.setDouble(4, average.getValue());
            stmt.setDouble(5, average.getWeight());
            // One-second limit; only timeouts reach the caller, as DataStoreTimeoutException,
            // while other write failures are logged and swallowed.
            stmt.setQueryTimeout(1);
            stmt.executeUpdate();
        } catch (SQLTimeoutException e) {
            throw new DataStoreTimeoutException(e);
        } catch (SQLException e) {
            // Catches timeouts that a driver reports as a plain SQLException.
            if (isTimeoutException(e)) {
                throw new DataStoreTimeoutException(e);
            }
            // log the error and continue
            log.error("Failed to store persona average", e);
        }
    }

    public Average retrieveSharedPersonaAverage(final String personaId) {
        final Collection<Average> averages = new ArrayList<>();
        try (final Connection con = dataSource.getConnection();
             final PreparedStatement stmt = con.prepareStatement(selectStatement)) {
            stmt.setString(1, getPersonaIdHash(personaId));
            stmt.setQueryTimeout(5);
            try (final ResultSet rs = stmt.executeQuery()) {
                // Each node's row becomes one ConstantAverage of value and weight; with no rows or
                // a failed query, an empty MultiAverage is returned.
                while (rs.next()) {
                    final ConstantAverage average = new ConstantAverage(rs.getDouble(1), rs.getDouble(2));
                    averages.add(average);
                }
            }
        } catch (SQLException e) {
            // log the error and continue
            log.error("Failed to retrieve persona average", e);
        }

        return new MultiAverage(averages);
    }

    /**
     * Deletes the rows of every node, not only this one; no timeout is set and errors propagate.
     */
    void clearPersonaAverages() throws SQLException {
        try (final Connection con = dataSource.getConnection();
             final PreparedStatement stmt = con.prepareStatement(deleteStatement)) {
            stmt.executeUpdate();
        }
    }

    /**
     * Nothing to release, because no connection is held between calls.
     */
    @Override
    public void destroy() {
    }

    static String getPersonaIdHash(String personaId) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte [] hash = md.digest(personaId.getBytes());
            // Signum 1 reads the 16-byte digest as positive; the hex result has at most 32 digits
            // to fit the column, fewer when the digest starts with zero bits.
            return new BigInteger(1, hash).toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Error while getting MD5 Hash", e);
        }
    }
}
