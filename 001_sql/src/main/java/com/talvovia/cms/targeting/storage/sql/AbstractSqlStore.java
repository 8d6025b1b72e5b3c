package com.talvovia.cms.targeting.storage.sql;

import com.talvovia.cms7.targeting.storage.DataExpirationEnabledStore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for SQL stores whose rows expire by a timestamp column holding epoch milliseconds; it only
 * deletes rows and creates no tables.
 */
public class AbstractSqlStore implements DataExpirationEnabledStore {

    private final Logger log = LoggerFactory.getLogger(getClass());

    protected final DataSource dataSource;
    protected final String tableName;
    protected final String timestampColumnName;
    protected final int maxAgeDays;
    protected String deleteExpiredStatement;

    /**
     * Constructor
     * @param dataSource          {@link DataSource} for SQL connections.
     * @param tableName           The name of the table.
     * @param timestampColumnName the name of the timestamp column used for expiration.
     * @param maxAgeDays          maximum age in days of persisted rows; expiration is only enabled when positive
     */
    public AbstractSqlStore(final DataSource dataSource, final String tableName,
                            final String timestampColumnName, final int maxAgeDays) {
        this.dataSource = dataSource;
        this.tableName = tableName;
        this.timestampColumnName = timestampColumnName;
        this.maxAgeDays = maxAgeDays;

        // The delete statement exists only when a timestamp column is given and the age is
        // positive. Table and column names are formatted into the SQL text, not bound as
        // parameters.
        if (timestampColumnName != null && maxAgeDays > 0) {
            this.deleteExpiredStatement = String.format("DELETE FROM %s WHERE %s < ?", tableName, timestampColumnName);
        } else {
            this.deleteExpiredStatement = null;
        }
    }

    /**
     * Prepares the store's table; each store class defines what that takes.
     */
    protected void initialize() throws SQLException {
    }

    /**
     * Deletes data that exceeds the configured maximum age.
     */
    @Override
    public void deleteExpired() {

        // With maxAgeDays 35, the cutoff is now minus 3,024,000,000 ms (35 × 86,400,000).
        long expirationTimestamp = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(maxAgeDays);

        log.debug("Deleting from {} where {} < {} ({})", tableName, timestampColumnName, expirationTimestamp,
                new Date(expirationTimestamp));


        long begin = System.currentTimeMillis();

        // Failures are logged, not thrown, so a scheduled run never fails; the next run tries
        // again.
        try (
            Connection con = dataSource.getConnection()) {

            try (PreparedStatement stmt = con.prepareStatement(deleteExpiredStatement)) {
                stmt.setLong(1, expirationTimestamp);
                int affected = stmt.executeUpdate();
                final long end = System.currentTimeMillis();
                log.debug("Deleted {} rows in {}ms", affected, end - begin);
            }
        } catch (SQLException e) {
            // The full stack trace is logged only when debug is on; otherwise only the message, at
            // warn level.
            if (log.isDebugEnabled()) {
                log.warn("Exception while trying to delete expired rows, will retry later", e);
            } else {
                log.warn("Exception while trying to delete expired rows, will retry later: {}", e.getLocalizedMessage());
            }
        } catch (Exception e) {
            log.error("Error while trying to delete expired rows, will retry later", e);
        }
    }

    /**
     * Deadlocks are recognised only by the word "deadlock" in the message, in any case.
     */
    protected boolean isMergeException(SQLException e) {
        // a deadlock is detected by the error message
        return e.getMessage().toLowerCase().contains("deadlock");
    }


    /**
     * By default no SQLException counts as a timeout; subclasses may override this.
     */
    protected boolean isTimeoutException(SQLException e) {
        return false;
    }

    public void destroy() {
    }

    @Override
    public String getExpirationJobName() {
        // The table name keeps the job name distinct per store, e.g. "sql:delete-expired-X" for
        // table X.
        return String.format("sql:delete-expired-%s", tableName);
    }
}
