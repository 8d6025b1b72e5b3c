/*
 * PostgreSQL variant of the request log store: it supplies only the table definition, with BIGINT
 * request times and a bytea entry column.
 */
package com.talvovia.cms.targeting.storage.sql;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * PostgreSQL-specific RequestLogStore implementation.
 */
public class PostgreSQLRequestLogStore extends SqlRequestLogStore {

    PostgreSQLRequestLogStore(final DataSource dataSource, final ObjectMapper mapper, final String tablePrefix,
                              final int maxAgeDays) throws SQLException {
        super(dataSource, mapper, tablePrefix, maxAgeDays);
    }


    @Override
    protected void initialize() throws SQLException {
        // Set before super.initialize() so the base setup finds the PostgreSQL column types.
        createTableStatement = "CREATE TABLE "+tableName+"(visitorId VARCHAR(36) NOT NULL, requestTime BIGINT NOT NULL, entry bytea NOT NULL)";
        super.initialize();
    }

}
