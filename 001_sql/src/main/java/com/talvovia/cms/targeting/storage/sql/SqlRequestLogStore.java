/*
 * Persists request log entries in one SQL table and reads them back, either per visitor or by time
 * window. The constructor builds every SQL string from the prefixed table name, then calls
 * initialize, which creates the table and its two indexes when database metadata shows the table
 * missing. Every other method opens its own connection from the DataSource for each call. Entries
 * are stored as Jackson-serialized bytes next to the visitor id and an epoch-millisecond request
 * time, and both read methods turn that third column back into RequestLogEntryImpl. The bulk
 * loader parses JSON strings into entries and hands them to storeLogEntries, so bulk imports share
 * its single-transaction write.
 */
package com.talvovia.cms.targeting.storage.sql;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovia.cms7.targeting.data.RequestLogEntry;
import com.talvovia.cms7.targeting.data.RequestLogEntryImpl;
import com.talvovia.cms7.targeting.storage.BulkLoadingStore;
import com.talvovia.cms7.targeting.storage.DataStoreException;
import com.talvovia.cms7.targeting.storage.DataStoreTimeoutException;
import com.talvovia.cms7.targeting.storage.RequestLogStore;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlRequestLogStore extends AbstractSqlStore implements RequestLogStore, BulkLoadingStore {

    private static final Logger log = LoggerFactory.getLogger(SqlRequestLogStore.class);

    /**
     * Used both to serialize entries into the entry column and to read them back as
     * RequestLogEntryImpl, so the two directions must stay compatible.
     */
    protected final ObjectMapper mapper;

    /**
     * SQL texts are built once in the constructor from tableName. Each call prepares them again on
     * a fresh connection.
     */
    protected String createTableStatement;
    protected String storeStatement;
    protected String retrieveStatement;
    protected String retrieveIntervalStatement;
    protected String getFirstRequestTimeStatement;

    SqlRequestLogStore(final DataSource dataSource, final ObjectMapper mapper, final String tablePrefix, final int cleanupMaxAgeDays)
            throws SQLException {

        // The table name is the prefix plus "requestlog", so prefix "cms_" gives "cms_requestlog".
        // The base store also receives requestTime as the time column and the maximum age in days.
        super(dataSource, tablePrefix + "requestlog", "requestTime", cleanupMaxAgeDays);

        this.mapper = mapper;

        // Column order here must match the three placeholders of storeStatement and the column
        // index 3 used by both read methods.
        createTableStatement = "CREATE TABLE " + tableName + "(" + "visitorId VARCHAR(36) NOT NULL, " +
                "requestTime BIGINT NOT NULL, " +
                "entry BLOB NOT NULL" +
                ")";

        storeStatement = "INSERT INTO " + tableName + " VALUES (?, ?, ?)";
        // Returns one visitor's entries newest first, up to and including the given timestamp.
        retrieveStatement = "SELECT * FROM " + tableName +
                " WHERE visitorId=? AND requestTime <= ? ORDER BY requestTime DESC";
        // The lower bound is exclusive and the upper bound inclusive, so windows (1000, 2000] and
        // (2000, 3000] neither overlap nor skip the row at 2000.
        retrieveIntervalStatement = "SELECT * FROM " + tableName +
                " WHERE requestTime > ? AND requestTime <= ? ORDER BY requestTime ASC";
        getFirstRequestTimeStatement = "SELECT MIN(requestTime) FROM " + tableName;

        // This must run after the statement strings are assigned, because it uses
        // createTableStatement.
        initialize();
    }

    protected void initialize() throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            // Databases that fold unquoted names to upper case list the table as "CMS_REQUESTLOG".
            // A lookup for "cms_requestlog" would miss it and try to create it a second time.
            try (ResultSet tables = connection.getMetaData().getTables(
                    null, null,
                    connection.getMetaData().storesUpperCaseIdentifiers() ? tableName.toUpperCase() : tableName, null)) {
                if (!tables.next()) {
                    log.info("Creating table " + tableName);
                    try (Statement createTable = connection.createStatement()) {
                        // The table and both indexes go in one batch under a 10-second timeout. A
                        // failure is logged and rethrown, so the constructor fails.
                        createTable.addBatch(createTableStatement);
                        createTable.addBatch("CREATE INDEX " + tableName + "_idx_1 on " + tableName + "(visitorId)");
                        createTable.addBatch("CREATE INDEX " + tableName + "_idx_2 on " + tableName + "(requestTime)");
                        createTable.setQueryTimeout(10);
                        createTable.executeBatch();
                    } catch (SQLException e) {
                        log.error("Failed to create table {}: {}", tableName, e.getMessage());
                        throw e;
                    }
                }
            }
        }
    }

    @Override
    public void storeLogEntry(RequestLogEntry entry) {
        try (final Connection connection = dataSource.getConnection()) {
            try (final PreparedStatement storeStatement = connection.prepareStatement(this.storeStatement)) {
                storeStatement.setString(1, entry.getVisitorId());
                // The timestamp is stored as epoch milliseconds, which is the unit the read
                // methods compare against.
                storeStatement.setLong(2, entry.getTimestamp().getTime());
                storeStatement.setBytes(3, mapper.writeValueAsBytes(entry));
                storeStatement.setQueryTimeout(1);
                storeStatement.executeUpdate();
            }
        } catch (SQLTimeoutException e) {
            throw new DataStoreTimeoutException(e);
        } catch (SQLException | IOException e) {
            // A plain SQLException that the inherited isTimeoutException check flags is treated
            // the same as an SQLTimeoutException.
            if(e instanceof SQLException && isTimeoutException((SQLException)e)) {
                throw new DataStoreTimeoutException(e);
            }
            log.error("Failed to store request log entry", e);
        }
    }

    @Override
    public void storeLogEntries(final List<RequestLogEntry> logEntries) throws DataStoreTimeoutException {
        Connection connection = null;
        Boolean wasAutoCommit = null;
        PreparedStatement storeStatement = null;

        try {
            connection = dataSource.getConnection();
            wasAutoCommit = connection.getAutoCommit();
            // Autocommit is turned off so the whole list is written in one transaction. Nothing is
            // committed unless every insert succeeds. On failure the uncommitted rows are rolled
            // back in the finally block.
            connection.setAutoCommit(false);
            storeStatement = connection.prepareStatement(this.storeStatement);
            for (RequestLogEntry logEntry : logEntries) {
                // The 1-second timeout applies to each insert separately, not to the whole list.
                storeStatement.setQueryTimeout(1);
                storeStatement.setString(1, logEntry.getVisitorId());
                storeStatement.setLong(2, logEntry.getTimestamp().getTime());
                storeStatement.setBytes(3, mapper.writeValueAsBytes(logEntry));
                storeStatement.execute();
            }
            connection.commit();
        } catch (SQLTimeoutException e) {
            // Whichever exception is thrown, the finally block still rolls back whatever was
            // inserted before the failure.
            throw new DataStoreTimeoutException(String.format("Failed to store '%s' logEntries", logEntries.size()), e);
        } catch (SQLException |IOException e) {
            if (e instanceof SQLException && isTimeoutException((SQLException) e)) {
                throw new DataStoreTimeoutException(String.format("Failed to store '%s' logEntries", logEntries.size()), e);
            }
            log.error(String.format("Failed to store '%s' logEntries", logEntries.size()), e);
            // Non-timeout failures are logged and rethrown unchecked, unlike storeLogEntry, which
            // swallows them.
            throw new RuntimeException(e);
        } finally {
            if (storeStatement != null) {
                try {
                    storeStatement.close();
                } catch (SQLException ignore) {}
            }
            if (connection != null) {
                // This stays null when getConnection or getAutoCommit failed. In that case there
                // is no earlier mode to restore, so restoring is skipped. Whatever a failed batch
                // left uncommitted is rolled back first, so restoring auto-commit cannot commit it.
                if (wasAutoCommit != null) {
                    try {
                        // After a successful commit nothing is pending, so this rollback leaves
                        // the stored rows in place.
                        connection.rollback();
                    } catch (SQLException ignore) {}
                    try {
                        connection.setAutoCommit(wasAutoCommit);
                    } catch (SQLException ignore) {}
                }
                try {
                    connection.close();
                } catch (SQLException ignore) {}
            }
        }
    }


    @Override
    public Iterable<RequestLogEntry> retrieveLogEntries(String visitorId, long timestamp, int max) {
        try (final Connection connection = dataSource.getConnection()) {
            try (final PreparedStatement retrieveStatement = connection.prepareStatement(this.retrieveStatement)) {
                retrieveStatement.setString(1, visitorId);
                retrieveStatement.setLong(2, timestamp);
                // In JDBC, setMaxRows(0) means no limit. The list's starting capacity then falls
                // back to 100.
                retrieveStatement.setMaxRows(max);
                retrieveStatement.setQueryTimeout(10);
                try (ResultSet resultSet = retrieveStatement.executeQuery()) {
                    Collection<RequestLogEntry> entries = new ArrayList<>((max > 0) ? max : 100);
                    while (resultSet.next()) {
                        // getBinaryStream(3) relies on SELECT * returning columns in table order,
                        // with entry third.
                        RequestLogEntry entry = mapper.readValue(resultSet.getBinaryStream(3), RequestLogEntryImpl.class);
                        entries.add(entry);
                    }
                    return entries;
                }
            }
        } catch (SQLException | IOException e) {
            // Failures are logged and an empty list is returned, so callers cannot tell an error
            // from a visitor with no entries.
            log.error("Failed to get request log entries: {}", e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    @Override
    public List<RequestLogEntry> retrieveInterval(final long fromTimestamp,
                                                  final long toTimestamp,
                                                  final int max) throws DataStoreException {
        try (final Connection connection = dataSource.getConnection()) {
            try (final PreparedStatement retrieveIntervalStatement = connection.prepareStatement(this.retrieveIntervalStatement)) {
                retrieveIntervalStatement.setLong(1, fromTimestamp);
                retrieveIntervalStatement.setLong(2, toTimestamp);
                // JDBC rejects a negative max row count, so a negative max skips the limit and
                // means unlimited. A max of 0 is also unlimited.
                if (max >= 0) {
                    retrieveIntervalStatement.setMaxRows(max);
                }
                retrieveIntervalStatement.setQueryTimeout(10);

                try (ResultSet resultSet = retrieveIntervalStatement.executeQuery()) {
                    List<RequestLogEntry> entries = new ArrayList<>((max > 0) ? max : 100);
                    while (resultSet.next()) {
                        RequestLogEntry entry = mapper.readValue(resultSet.getBinaryStream(3), RequestLogEntryImpl.class);
                        entries.add(entry);
                    }
                    return entries;
                }
            }
        } catch (SQLException | IOException e) {
            // Unlike retrieveLogEntries, failures here reach the caller as DataStoreException.
            throw new DataStoreException("Failed to get request log entries", e);
        }
    }

    @Override
    public long getFirstRequestTime() throws DataStoreException {
        try (final Connection connection = dataSource.getConnection()) {
            try (final PreparedStatement getFirstRequestTimeStatement = prepareGetFirstRequestTimeStatement(connection)) {
                getFirstRequestTimeStatement.setQueryTimeout(1);
                try (ResultSet resultSet = getFirstRequestTimeStatement.executeQuery()) {
                    // On an empty table MIN returns one row holding SQL NULL, and getLong maps
                    // NULL to 0, so a result of 0 means no entries are stored.
                    if (resultSet.next()) {
                        return resultSet.getLong(1);
                    } else {
                        throw new DataStoreException("No first request time found");
                    }
                }
            }
        } catch (SQLException e) {
            throw new DataStoreException("Failed to get first request time", e);
        }
    }

    /**
     * Subclasses can override this to prepare a different query for the earliest request time.
     */
    protected PreparedStatement prepareGetFirstRequestTimeStatement(final Connection connection) throws SQLException {
        return connection.prepareStatement(getFirstRequestTimeStatement);
    }

    public long clearRequestLogEntries() throws SQLException {
        try (final Connection connection = dataSource.getConnection()) {
            try (final PreparedStatement truncateStatement = prepareClearRequestStoreStatement(connection)) {
                truncateStatement.execute();

                // This is the number of rows the DELETE removed.
                return truncateStatement.getUpdateCount();
            }
        }
    }

    /**
     * Subclasses can override this to supply a different statement for clearing the table.
     */
    protected PreparedStatement prepareClearRequestStoreStatement(final Connection connection) throws SQLException {
        return connection.prepareStatement("DELETE FROM " + tableName);
    }

    /**
     * Get a BulkLoader that can add items in bulk to the request log store
     * @return the BulkLoader that was requested
     */
    public BulkLoadingStore.BulkLoader getBulkLoader() {
        return new BulkLoadingStore.BulkLoader() {

            @Override
            public int getBulkBatchSize() {
                    // Callers use this as the maximum number of items to pass to each bulkStore
                    // call.
                    return 100;
            }

            @Override
            public void bulkStore(final Map<String, String> items) throws IOException {
                final List<RequestLogEntry> entries = new ArrayList<>(items.size());
                // Map keys are ignored and only the JSON values are parsed. A parse failure throws
                // IOException before any row is written.
                for (String itemString : items.values()) {
                    final RequestLogEntry rle = mapper.readValue(itemString, RequestLogEntryImpl.class);
                    entries.add(rle);
                }
                // The whole map is written in one transaction, so a failed call stores none of its
                // entries.
                storeLogEntries(entries);
            }

            @Override
            public long truncate() throws DataStoreException {
                try {
                    // SQLException from the delete is wrapped so it fits the loader's
                    // DataStoreException contract.
                    return clearRequestLogEntries();
                } catch (SQLException e) {
                    throw new DataStoreException("Error while truncating store", e);
                }
            }
        };
    }
}
