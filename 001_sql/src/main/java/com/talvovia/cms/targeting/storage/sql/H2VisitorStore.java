/*
 * Saves visitor data in H2 as a blob serialized by the ObjectMapper together with its last access
 * time, updating the row for the visitor id and inserting one only when none exists. The bulk
 * method pairs ids with data by position and stores each pair through the single-item method.
 * Timeouts escape as DataStoreTimeoutException; SQL and serialization errors are logged and that
 * visitor is skipped.
 */
package com.talvovia.cms.targeting.storage.sql;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovia.cms7.targeting.data.VisitorData;
import com.talvovia.cms7.targeting.storage.DataStoreTimeoutException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.util.Iterator;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * H2 Database specific visitor store
 */
public class H2VisitorStore extends SqlVisitorStore {

    private static final Logger log = LoggerFactory.getLogger(SqlVisitorStore.class);

    protected String insertStatement;
    protected String updateStatement;

    /**
     * Package-private; instances are created by H2StoreFactory in the same package.
     */
    H2VisitorStore(DataSource dataSource, ObjectMapper mapper, String tablePrefix, int maxAgeDays) throws SQLException {
        super(dataSource, mapper, tablePrefix, maxAgeDays);
    }

    protected void initialize() throws SQLException {

        // Positional INSERT: the table's columns must be ordered visitorId, lastAccessTime,
        // visitorData, matching the binds in storeVisitorData.
        insertStatement = "INSERT INTO " + tableName + " VALUES (?, ?, ?)";
        updateStatement = "UPDATE " + tableName + " SET lastAccessTime=?, visitorData=? WHERE visitorId=?";

        super.initialize();
    }

    @Override
    public void storeVisitorData(final String visitorId, final VisitorData visitorData) {
        // update first; insert only when no existing row was updated
        try (Connection con = dataSource.getConnection()) {

            try (PreparedStatement update = con.prepareStatement(updateStatement)) {

                update.setLong(1, visitorData.getLastAccessTime());
                // Serialized once and reused for the insert; Jackson's JsonProcessingException is
                // an IOException, handled by the catch below.
                byte[] bytes = mapper.writeValueAsBytes(visitorData);
                update.setBlob(2, new ByteArrayInputStream(bytes));
                update.setString(3, visitorId);

                update.setQueryTimeout(1);

                if (update.executeUpdate() == 0) {
                    try (PreparedStatement insert = con.prepareStatement(insertStatement)) {

                        insert.setString(1, visitorId);
                        insert.setLong(2, visitorData.getLastAccessTime());
                        // A new stream over the same bytes, so the insert does not depend on the
                        // state of the stream given to the update.
                        insert.setBlob(3, new ByteArrayInputStream(bytes));

                        insert.setQueryTimeout(1);

                        insert.executeUpdate();
                    }
                }
            }
        } catch (SQLTimeoutException e) {
            throw new DataStoreTimeoutException(e);
        } catch (SQLException | IOException e) {
            log.error("Failed to store visitor data", e);
        }
    }

    @Override
    public void storeVisitorData(final List< String > visitorIds, final List< VisitorData > visitorDatas) throws DataStoreTimeoutException {

        // Iteration follows visitorIds: a shorter visitorDatas list throws NoSuchElementException,
        // extra data entries are ignored, and an empty id list stores nothing.
        Iterator< String > visitorIdIterator = visitorIds.iterator();
        Iterator< VisitorData > visitorDataIterator = visitorDatas.iterator();

        while (visitorIdIterator.hasNext()) {
            // Each pair uses its own connection and statements; a timeout stops the loop and
            // leaves earlier pairs stored.
            storeVisitorData(visitorIdIterator.next(), visitorDataIterator.next());
        }
    }
}
