/*
 * Oracle variant of the visitor store: it creates the table with Oracle types, upserts through
 * MERGE, and sorts Oracle errors by their ORA- code prefix for the base SqlVisitorStore.
 */
package com.talvovia.cms.targeting.storage.sql;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Oracle impl of visitor store
 */
class OracleVisitorStore extends SqlVisitorStore {

    OracleVisitorStore(final DataSource dataSource, final ObjectMapper mapper, final String tablePrefix,
                       final int maxAgeDays) throws SQLException {
        super(dataSource, mapper, tablePrefix, maxAgeDays);
    }

    @Override
    protected void initialize() throws SQLException {
        // visitorId is capped at 36 characters. lastAccessTime fits a Java long in NUMBER(19), and
        // visitorData is a BLOB.
        this.createTableStatement =
                "CREATE TABLE " + tableName + " " +
                "(visitorId VARCHAR2(36) NOT NULL, " +
                "lastAccessTime NUMBER(19) NOT NULL, " +
                "visitorData BLOB NOT NULL)";
        // MERGE matches on visitorId only. A hit rewrites lastAccessTime and visitorData, and a
        // miss inserts all three columns. The placeholders bind in the order visitorId,
        // lastAccessTime, visitorData.
        this.mergeStatement =
                "MERGE INTO " + tableName + " D " +
                "USING (SELECT ? visitorId, ? lastAccessTime, ? visitorData from sys.DUAL) S " +
                "ON (D.visitorId = S.visitorId) " +
                "WHEN MATCHED THEN UPDATE SET " +
                "D.lastAccessTime = S.lastAccessTime, D.visitorData = S.visitorData " +
                "WHEN NOT MATCHED THEN INSERT " +
                "(D.visitorId, D.lastAccessTime, D.visitorData) " +
                "VALUES (S.visitorId, S.lastAccessTime, S.visitorData)";
        super.initialize();
    }

    @Override
    protected boolean isMergeException(final SQLException e) {
        // Either of two ORA- code prefixes marks the failure as a merge exception; any other
        // message gives false.
        return e.getMessage().startsWith("ORA-00060:") || e.getMessage().startsWith("ORA-00001:");
    }

    @Override
    protected boolean isTimeoutException(final SQLException e) {
        // Uses the same ORA-01013 prefix test as the Oracle request log store.
        return e.getMessage().startsWith("ORA-01013:");
    }

}
