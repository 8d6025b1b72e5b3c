/*
 * Oracle variant of the request log store: it supplies Oracle column types for the table and
 * recognises timeouts by an error code prefix.
 */
package com.talvovia.cms.targeting.storage.sql;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Oracle-specific RequestLogStore implementation.
 */
public class OracleRequestLogStore extends SqlRequestLogStore {

    OracleRequestLogStore(final DataSource dataSource, final ObjectMapper mapper, final String tablePrefix,
                          final int maxAgeDays) throws SQLException {
        super(dataSource, mapper, tablePrefix, maxAgeDays);
    }

    @Override
    protected void initialize() throws SQLException {
        // NUMBER(19) fits every Java long, since the largest long has 19 digits; the entry payload
        // is stored as a BLOB.
        createTableStatement = "CREATE TABLE "+tableName+"(visitorId VARCHAR2(36) NOT NULL, requestTime NUMBER(19) NOT NULL, entry BLOB NOT NULL)";
        super.initialize();
    }

    @Override
    protected boolean isTimeoutException(final SQLException e) {
        // A failure counts as a timeout only when its message starts with the ORA-01013 prefix.
        return e.getMessage().startsWith("ORA-01013:");
    }

}
