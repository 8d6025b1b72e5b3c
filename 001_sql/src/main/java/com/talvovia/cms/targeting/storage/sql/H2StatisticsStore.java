/*
 * Stores a per-node persona average in H2 by trying an UPDATE keyed on clusterNodeId and
 * personaIdHash and issuing an INSERT only when no row was updated. Both statements are built from
 * tableName in initialize and reused on each call. Query timeouts become DataStoreTimeoutException
 * so callers can react, while other SQL failures are only logged and the average is not stored.
 */
package com.talvovia.cms.targeting.storage.sql;

import com.talvovia.cms7.targeting.data.Average;
import com.talvovia.cms7.targeting.storage.DataStoreTimeoutException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * H2 specific implementation of {@link com.talvovia.cms7.targeting.storage.StatisticsStore}.
 */
public class H2StatisticsStore extends SqlStatisticsStore {

    private static final Logger log = LoggerFactory.getLogger(SqlStatisticsStore.class);
    private String insertStatement;
    private String updateStatement;

    /**
     * Constructor.
     * @param dataSource the {@link DataSource} for SQL connections
     */
    public H2StatisticsStore(DataSource dataSource, String clusterNodeId, String tablePrefix) throws SQLException {
        super(dataSource, clusterNodeId, tablePrefix);
    }

    @Override
    protected void initialize() throws SQLException {

        // Positional INSERT without a column list, so the table's columns must be in the bind
        // order used below: clusterNodeId, personaId, personaIdHash, averageValue, averageWeight.
        insertStatement = "INSERT INTO " + tableName + " VALUES (?,?,?,?,?)";
        updateStatement = "UPDATE " + tableName + " SET averageValue=?, averageWeight=? WHERE clusterNodeId=? AND personaIdHash=?";

        // The statement strings are assigned before the shared initialization runs.
        super.initialize();
    }

    protected void storePersonaAverage(final String personaId, final String clusterNodeId, final Average average) {

        try (final Connection con = dataSource.getConnection()) {

            // The update and the fallback insert share one connection.
            try (final PreparedStatement update = con.prepareStatement(updateStatement)) {

                update.setDouble(1, average.getValue());
                update.setDouble(2, average.getWeight());
                update.setString(3, clusterNodeId);
                update.setString(4, getPersonaIdHash(personaId));
                // JDBC query timeouts are in seconds, so each statement may run for at most one
                // second.
                update.setQueryTimeout(1);
                // Zero updated rows means no row exists yet for this node and persona hash.
                if (update.executeUpdate() == 0) {
                    log.debug("Update local persona average failed. Using insert");
                    try (final PreparedStatement insert = con.prepareStatement(insertStatement)) {

                        insert.setString(1, clusterNodeId);
                        insert.setString(2, personaId);
                        insert.setString(3, getPersonaIdHash(personaId));
                        insert.setDouble(4, average.getValue());
                        insert.setDouble(5, average.getWeight());
                        insert.setQueryTimeout(1);
                        insert.executeUpdate();
                    }
                }
            }
        } catch (SQLTimeoutException e) {
            throw new DataStoreTimeoutException(e);
        } catch (SQLException e) {
            // isTimeoutException lets a driver-specific SQLException count as a timeout too;
            // anything else is logged and swallowed.
            if (isTimeoutException(e)) {
                throw new DataStoreTimeoutException(e);
            } else {
                log.error("Failed to store persona average", e);
            }
        }
    }
}
