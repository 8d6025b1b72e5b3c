/*
 * MySQL variant of the visitor store: it supplies an upsert statement and a test for deadlock
 * failures, and leaves the rest to SqlVisitorStore.
 */
package com.talvovia.cms.targeting.storage.sql;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * MySQL implementation of VisitorStore.
 */
class MySQLVisitorStore extends SqlVisitorStore {

    MySQLVisitorStore(final DataSource dataSource, final ObjectMapper mapper, final String tablePrefix,
                      final int maxAgeDays) throws SQLException {
        super(dataSource, mapper, tablePrefix, maxAgeDays);
    }


    @Override
    protected void initialize() throws SQLException {
        // Set before super.initialize() so any use of mergeStatement during base setup sees this
        // text. The update branch fires only when the insert hits a duplicate primary or unique
        // key, and VALUES(col) copies the value that insert carried.
        mergeStatement = "INSERT INTO "+tableName+" (visitorId, lastAccessTime, visitorData) VALUES (?,?,?) " +
                "ON DUPLICATE KEY UPDATE visitorId=VALUES(visitorId), lastAccessTime=VALUES(lastAccessTime), visitorData=VALUES(visitorData)";
        super.initialize();
    }

    @Override
    protected boolean isMergeException(final SQLException e) {
        // True only for a message beginning with MySQL's deadlock text; every other SQLException
        // yields false.
        return e.getMessage().startsWith("Deadlock found when trying to get lock; try restarting transaction");
    }

}
