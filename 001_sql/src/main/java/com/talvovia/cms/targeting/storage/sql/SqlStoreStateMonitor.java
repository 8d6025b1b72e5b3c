package com.talvovia.cms.targeting.storage.sql;

import com.talvovia.cms7.targeting.storage.StoreStateMonitor;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SqlStoreStateMonitor extends StoreStateMonitor {

    private static final Logger log = LoggerFactory.getLogger(SqlStoreStateMonitor.class);

    private final DataSource dataSource;

    SqlStoreStateMonitor(final DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Any failure to get a connection counts as down and is only logged at debug level, so a store
     * that stays down does not flood the log.
     */
    public boolean isUp() {
        try (final Connection con = dataSource.getConnection()) {
            // The timeout argument of isValid is in seconds, so a database that stops answering
            // counts as down after about a second.
            return con.isValid(1);
        } catch (SQLException e) {
            log.debug("Exception while executing test query", e);
            return false;
        }
    }
}
