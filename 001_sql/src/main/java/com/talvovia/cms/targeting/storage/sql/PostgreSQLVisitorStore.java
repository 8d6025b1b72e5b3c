/*
 * PostgreSQL variant of the visitor store: it supplies the table definition, an INSERT ... ON
 * CONFLICT upsert and a deadlock test, and leaves the rest to SqlVisitorStore.
 */
package com.talvovia.cms.targeting.storage.sql;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * PostgreSQL implementation of VisitorStore.
 */
class PostgreSQLVisitorStore extends SqlVisitorStore {

    PostgreSQLVisitorStore(final DataSource dataSource, final ObjectMapper mapper, final String tablePrefix,
                           final int maxAgeDays) throws SQLException {
        super(dataSource, mapper, tablePrefix, maxAgeDays);
    }


    @Override
    protected void initialize() throws SQLException {
        // Both statements are assigned before super.initialize() so any use of them during base
        // setup sees the PostgreSQL forms.
        this.createTableStatement = "CREATE TABLE " + tableName + " " +
                "(visitorId VARCHAR(36) NOT NULL, " +
                "lastAccessTime BIGINT NOT NULL, " +
                "visitorData bytea NOT NULL)";
        // The conflict target relies on a unique index or constraint on visitorId. On a clash,
        // EXCLUDED carries the new row, which replaces lastAccessTime and visitorData.
        this.mergeStatement =
                "INSERT INTO " + tableName + " " +
                "(visitorId, lastAccessTime, visitorData) VALUES (?,?,?) " +
                "ON CONFLICT (visitorId) " +
                "DO UPDATE SET " +
                "visitorId = EXCLUDED.visitorId, lastAccessTime=EXCLUDED.lastAccessTime, visitorData=EXCLUDED.visitorData";
        super.initialize();
    }

    @Override
    protected boolean isMergeException(final SQLException e) {
        // True only for PostgreSQL's deadlock message prefix; every other failure returns false.
        return e.getMessage().startsWith("ERROR: deadlock detected");
    }
}
