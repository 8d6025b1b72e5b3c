package com.talvovia.cms.targeting.storage.sql;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovia.cms7.targeting.data.VisitorData;
import com.talvovia.cms7.targeting.storage.BulkLoadingStore;
import com.talvovia.cms7.targeting.storage.DataStoreException;
import com.talvovia.cms7.targeting.storage.DataStoreMergeException;
import com.talvovia.cms7.targeting.storage.DataStoreTimeoutException;
import com.talvovia.cms7.targeting.storage.VisitorStore;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-Memory DB (H2) implementation of {@link VisitorStore}
 */
@SuppressWarnings({"AccessToStaticFieldLockedOnInstance", "SynchronizeOnNonFinalField", "SuspiciousMethodCalls"})
public class SqlVisitorStore extends AbstractSqlStore implements VisitorStore, BulkLoadingStore {

    private static final Logger log = LoggerFactory.getLogger(SqlVisitorStore.class);

    // Each call to retrieveLatestVisitors takes the next value as its query timeout in seconds:
    // 16, 8, 4 and 2 on the first four calls, then 1 on every later call. The iterator is shared
    // by all threads using this store, so each call takes its value under the iterator's lock.
    private final Iterator<Integer> latestVisitorIdTimeout = Stream.concat(Stream.of(16, 8, 4, 2), Stream.generate(() -> 1)).iterator();
    // Each call to retrieveVisitorData takes the next value as its timeout: 2 seconds on the first
    // call, then 1 second on every later call. It is shared and locked in the same way.
    private final Iterator<Integer> visitorDataTimeout = Stream.concat(Stream.of(2),        Stream.generate(() -> 1)).iterator();

    protected final ObjectMapper mapper;
    protected String createTableStatement;
    protected String mergeStatement;
    protected String retrieveStatement;
    protected String retrieveLatestVisitors;


    SqlVisitorStore(final DataSource dataSource, final ObjectMapper objectMapper, final String tableNamePrefix, final int dataStoreMaxAgeDays) throws SQLException {

        super(dataSource, tableNamePrefix + "visitors", "lastAccessTime", dataStoreMaxAgeDays);

        this.mapper = objectMapper;

        this.createTableStatement = "CREATE TABLE " + tableName +
                " (" +
                    "visitorId" +       " VARCHAR(36) NOT NULL, " +
                    "lastAccessTime" +  " BIGINT NOT NULL, " +
                    "visitorData" +     " BLOB NOT NULL" +
                ")";

        this.mergeStatement = "MERGE INTO " + tableName + " KEY(visitorId) VALUES(?,?,?)";

        this.retrieveStatement = "SELECT visitorData FROM " + tableName + " WHERE visitorId =?";

        this.retrieveLatestVisitors = "SELECT visitorId, visitorData FROM " + tableName + " WHERE lastAccessTime <= ? ORDER BY lastAccessTime DESC";

        initialize();
    }

    @Override
    protected void initialize() throws SQLException {

        try (final Connection connection = dataSource.getConnection()) {

            // check if the needed table already exists
            try (final ResultSet result = connection.getMetaData().getTables(null, null, connection.getMetaData().storesUpperCaseIdentifiers()
                    ? tableName.toUpperCase() : tableName, null)) {

                // create table if needed
                if (!result.next()) {

                    log.info("Creating table {}", tableName);

                    try (final Statement statement = connection.createStatement()) {
                        // The table and its two indexes are sent as one batch under a 10 second
                        // timeout.
                        statement.addBatch(createTableStatement);

                        // create also the needed indexes
                        statement.addBatch("CREATE UNIQUE INDEX " + tableName + "_idx_1 on " + tableName + "(visitorId)");
                        statement.addBatch("CREATE INDEX " + tableName + "_idx_2 on " + tableName + "(lastAccessTime)");

                        statement.setQueryTimeout(10);
                        statement.executeBatch();
                    } catch (SQLException e) {
                        log.error("Failed to create table VISITORS: {}", e.getMessage());
                        throw e;
                    }
                }
            }

        }
    }

    /**
     * Stores a {@link VisitorData} object
     * @param visitorId the visitorId (key) to store the data for
     * @param visitorData the data to be stored
     */
    @Override
    public void storeVisitorData(final String visitorId, final VisitorData visitorData) {

        // The connection and statement are opened per call and closed by try-with-resources, even
        // when the merge fails.
        try (final Connection connection = dataSource.getConnection();
             final PreparedStatement statement = connection.prepareStatement(mergeStatement)) {

            // write data
            statement.setString(1, visitorId);
            statement.setLong(2, visitorData.getLastAccessTime());
            statement.setBytes(3, mapper.writeValueAsBytes(visitorData));

            statement.setQueryTimeout(1);
            statement.executeUpdate();

        } catch (SQLTimeoutException e) {
            throw new DataStoreTimeoutException("Failed to store visitor data", e);
        } catch (SQLException | IOException e) {
            // Only a SQLException is passed to the merge and timeout checks. An IOException from
            // JSON serialization always ends as a RuntimeException.
            if (e instanceof SQLException) {
                if (isMergeException((SQLException) e)) {
                    throw new DataStoreMergeException("Failed to store visitor data", e);
                }
                else if (isTimeoutException((SQLException) e)) {
                    throw new DataStoreTimeoutException("Failed to store visitor data", e);
                }
            }
            log.error("Failed to store visitor data", e);
            throw new RuntimeException(e);
        }
    }

    // The two lists are paired by position. The loop runs over visitorIds, so a shorter
    // visitorDatas throws NoSuchElementException, and extra data entries are ignored. All rows go
    // into one transaction, so a failure leaves none of them committed.
    public void storeVisitorData(final List<String> visitorIds, final List<VisitorData> visitorDatas) throws DataStoreTimeoutException, DataStoreMergeException {

        Connection connection = null;
        // A null value means the original auto-commit mode was never read. In that case the
        // finally block leaves the mode alone and only closes the connection.
        Boolean autoCommit = null;
        PreparedStatement statement = null;
        try {
            connection = dataSource.getConnection();
            autoCommit = connection.getAutoCommit();
            // Auto-commit is turned off so the single commit below covers every row in the batch.
            connection.setAutoCommit(false);
            statement = connection.prepareStatement(mergeStatement);
            // The 1 second limit applies to each execute call separately, not to the whole batch.
            statement.setQueryTimeout(1);

            final Iterator<String> visitorIdIt = visitorIds.iterator();
            final Iterator<VisitorData> visitorDataIt = visitorDatas.iterator();
            while (visitorIdIt.hasNext()) {
                final VisitorData data = visitorDataIt.next();
                statement.setString(1, visitorIdIt.next());
                statement.setLong(2, data.getLastAccessTime());
                statement.setBytes(3, mapper.writeValueAsBytes(data));
                statement.execute();
            }

            // When an exception is thrown before this line, the finally block rolls the
            // uncommitted work back.
            connection.commit();

        } catch (SQLTimeoutException e) {
            // SQLTimeoutException is caught before its parent SQLException, so a driver timeout
            // becomes DataStoreTimeoutException without the checks below.
            throw new DataStoreTimeoutException(String.format("Failed to store '%s' visitor data objects", visitorIds.size()), e);
        } catch (SQLException | IOException e) {
            if (e instanceof SQLException) {
                if (isMergeException((SQLException) e)) {
                    throw new DataStoreMergeException(String.format("Failed to store '%s' visitor data objects", visitorIds.size()), e);
                }
                else if (isTimeoutException((SQLException) e)) {
                    throw new DataStoreTimeoutException(String.format("Failed to store '%s' visitor data objects", visitorIds.size()), e);
                }
            }
            log.error(String.format("Failed to store '%s' visitor data objects", visitorIds.size()), e);
            throw new RuntimeException(e);
        } finally {
            if (statement != null) {
                try { statement.close(); } catch (SQLException ignore) {}
            }
            if (connection != null) {
                if (autoCommit != null) {
                    // Uncommitted rows of a failed batch are rolled back, so restoring auto-commit
                    // cannot commit them. The original auto-commit mode is restored before close.
                    // A pooled connection can then be handed out again in the state it had before
                    // this call.
                    try { connection.rollback(); } catch (SQLException ignore) {}
                    try { connection.setAutoCommit(autoCommit); } catch (SQLException ignore) {}
                }
                try { connection.close(); } catch (SQLException ignore) {}
            }
        }
    }

    /**
     * Retrieves the {@link VisitorData} for a given visitorId, or NULL when not found
     * @param visitorId the visitorId to find the data for
     * @return the {@link VisitorData} object, or NULL
     */
    @Override
    public VisitorData retrieveVisitorData(final String visitorId) throws DataStoreTimeoutException {

        try (final Connection connection = dataSource.getConnection();
             final PreparedStatement statement = connection.prepareStatement(retrieveStatement)) {

            statement.setString(1, visitorId);
            // When the read fails with anything other than a timeout, the error is logged and null
            // is returned. A caller cannot tell that from an unknown visitorId.
            synchronized (visitorDataTimeout) {
                statement.setQueryTimeout(visitorDataTimeout.next());
            }
            try (final ResultSet result = statement.executeQuery()) {

                if (result.next()) {
                    // Only the first matching row is read. The unique index on visitorId keeps it
                    // to at most one row.
                    return mapper.readValue(result.getBinaryStream(1), VisitorData.class);
                }

                return null;
            }

        } catch (SQLTimeoutException e) {
            throw new DataStoreTimeoutException(e);
        } catch (IOException | SQLException e) {
            if (e instanceof SQLException && isTimeoutException((SQLException) e)) {
                throw new DataStoreTimeoutException(e);
            }
            log.error("Failed to retrieve visitor data", e);
        }

        return null;
    }

    /**
     * Retrieves the {@link VisitorData} objects of the most recently active visitors
     * @param fromTimestamp the timestamp to get the latest before
     * @param limit how many VisitorData objects to retrieve
     * @return a Map of visitor VisitorData objects
     */
    @Override
    public Map<String, VisitorData> retrieveLatestVisitors(final long fromTimestamp, final int limit) {

        try (final Connection connection = dataSource.getConnection();
             final PreparedStatement statement = connection.prepareStatement(retrieveLatestVisitors)) {

            // Insertion order follows ORDER BY lastAccessTime DESC, so the map iterates newest
            // first. A negative limit makes the LinkedHashMap constructor throw
            // IllegalArgumentException.
            final Map<String, VisitorData> result = new LinkedHashMap<>(limit);
            statement.setLong(1, fromTimestamp);
            // A limit of 0 means no row limit for setMaxRows.
            statement.setMaxRows(limit);
            synchronized (latestVisitorIdTimeout) {
                statement.setQueryTimeout(latestVisitorIdTimeout.next());
            }

            try (final ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    final String visitorId = resultSet.getString(1);
                    final VisitorData visitorData = mapper.readValue(resultSet.getBinaryStream(2), VisitorData.class);
                    // If a visitorId appeared twice, the later, older row would replace the value
                    // but keep the first position.
                    result.put(visitorId, visitorData);
                }
            }
            return result;

        } catch (SQLTimeoutException e) {
            throw new DataStoreTimeoutException(e);
        } catch (IOException | SQLException e) {
            if (e instanceof SQLException && isTimeoutException((SQLException) e)) {
                throw new DataStoreTimeoutException(e);
            }
            log.error("Failed to retrieve latest visitors", e);
        }

        // A non-timeout failure yields an empty map. This includes a JSON error on any single row,
        // which discards the rows already read.
        return Collections.emptyMap();
    }


    /**
     * Clears everything from the H2 Database for visitor data
     *
     * @return the number of deleted rows
     * @throws SQLException
     */
    @Override
    public long clearVisitorData() throws SQLException {
        // Locking on dataSource serializes clears with anything else that synchronizes on the same
        // object. Plain reads and writes in this class do not take the lock.
        synchronized (dataSource) {
            try (final Connection connection = dataSource.getConnection();
                 final PreparedStatement statement = connection.prepareStatement("DELETE FROM " + tableName)) {

                statement.executeUpdate();
                // executeUpdate already returns this count. getUpdateCount reads the same value
                // again.
                return statement.getUpdateCount();
            }
        }
    }

    @Override
    public BulkLoadingStore.BulkLoader getBulkLoader() {
        return new BulkLoader() {

            @Override
            public int getBulkBatchSize() {
                return 100;
            }

            @Override
            public void bulkStore(final Map<String, String> items) throws IOException {

                final List<String> keys = new ArrayList<>(items.size());
                final List<VisitorData> values = new ArrayList<>(items.size());

                for (final Map.Entry<String, String> entry : items.entrySet()) {
                    keys.add(entry.getKey());
                    // Every value must be a JSON document of VisitorData. One bad entry throws
                    // IOException before anything is stored.
                    final VisitorData visitorData = mapper.readValue(entry.getValue(), VisitorData.class);
                    values.add(visitorData);
                }

                // Each call to bulkStore writes all of its entries in a single transaction, up to
                // getBulkBatchSize entries per call.
                storeVisitorData(keys, values);
            }

            @Override
            public long truncate() throws DataStoreException {
                try {
                    return clearVisitorData();
                } catch (SQLException e) {
                    throw new DataStoreException("Error while truncating store", e);
                }
            }
        };
    }
}
