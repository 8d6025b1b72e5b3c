/*
 * Checks engine start-up through WpmHost. The engine comes up once a lock manager is registered,
 * retries taking the bpm.engine.starting lock as far as bpm.lockFailedDelaySeconds and
 * bpm.maxLockAcquisitionAttempts allow, and returns null when the attempts run out. On PostgreSQL
 * and MariaDB the schema ends at 7.11 with Flyway history, unless bpm.autoMigrateSchema is false,
 * while H2 gets no history table. The system properties the tests set are cleared after each test,
 * so they do not leak into the next. DatabaseDriver.fromJdbcUrl is checked on its own.
 */
package com.talvovia.cms.wpm;

import com.talvovia.cms.wpm.engine.DatabaseDriver;
import com.talvovia.cms7.services.bpm.ExternalProcessException;
import com.talvovia.cms7.services.bpm.ExternalProcessService;
import com.talvovia.cms7.services.bpm.ExternalProcessVariable;

import java.sql.Connection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ScriptUtils;
import org.talvovia.cms7.services.lock.LockResource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WpmEngineTest {

    static final String POSTGRES = "jdbc:postgresql://127.0.0.1:5432";
    static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306";

    @AfterEach
    void clearSettings() {
        System.clearProperty("bpm.lockFailedDelaySeconds");
        System.clearProperty("bpm.maxLockAcquisitionAttempts");
        System.clearProperty("bpm.autoMigrateSchema");
    }

    /**
     * Returns the versions applied, in install order.
     */
    static List<String> flywayHistory(final WpmHost host) {
        return new JdbcTemplate(host.dataSource).queryForList(
                "SELECT version FROM flyway_schema_history ORDER BY installed_rank", String.class);
    }

    /**
     * Looks the table up by its exact lower-case name through JDBC metadata; next() is true when a
     * table matches.
     */
    static boolean hasFlywayHistory(final WpmHost host) throws Exception {
        try (Connection connection = host.dataSource.getConnection()) {
            return connection.getMetaData().getTables(null, null, "flyway_schema_history", null).next();
        }
    }

    /**
     * Zero required accepts makes the review complete at start, so one call proves the engine
     * works against this database.
     */
    static void assertProcessRuns(final ExternalProcessService service) {
        final String id = service.startProcess("projectReview", "p", Map.of("userId", "u", "requiredAccepts", 0, "itemIds", List.of("a")));
        final Map<String, Object> variables = service.getVariables(Set.of(id))
                .collect(Collectors.toMap(ExternalProcessVariable::getName, ExternalProcessVariable::getValue));
        assertEquals(true, variables.get("reviewCompleted"));
        assertEquals("u", variables.get("requesterUserId"));
    }

    @Test
    void engineStartsOnceALockManagerIsRegisteredAndSkipsMigrationOnH2() throws Exception {
        try (WpmHost host = new WpmHost(WpmHost.H2)) {
            final ExternalProcessService service = host.start();
            assertNotNull(service);
            assertProcessRuns(service);
            // A message to an instance id that does not exist is refused.
            assertThrows(ExternalProcessException.class, () -> service.messageEventReceived("review", "no-such-instance", Map.of()));
            assertFalse(hasFlywayHistory(host));
        }
    }

    @Test
    void engineStartRetriesWhileTheLockIsHeldElsewhereThenGivesUp() throws Exception {
        // This run allows a one-second delay and five attempts. The latch ensures the other node
        // already holds the lock, for 1.5 s, before start is called. The first attempt therefore
        // fails, and success can come no sooner than one delay later, hence at least 1000 ms.
        System.setProperty("bpm.lockFailedDelaySeconds", "1");
        System.setProperty("bpm.maxLockAcquisitionAttempts", "5");
        final CountDownLatch locked = new CountDownLatch(1);
        try (WpmHost host = new WpmHost(WpmHost.H2)) {
            final Thread otherNode = new Thread(() -> {
                try (LockResource ignored = host.lockManager.lock("bpm.engine.starting")) {
                    locked.countDown();
                    Thread.sleep(1500);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            otherNode.start();
            locked.await();
            final long start = System.currentTimeMillis();
            assertNotNull(host.start());
            assertTrue(System.currentTimeMillis() - start >= 1000);
        }

        // This run allows no delay and three attempts against a lock held until interrupted, so
        // start gives up and returns null.
        System.setProperty("bpm.lockFailedDelaySeconds", "0");
        System.setProperty("bpm.maxLockAcquisitionAttempts", "3");
        try (WpmHost host = new WpmHost(WpmHost.H2)) {
            final Thread otherNode = new Thread(() -> {
                try (LockResource ignored = host.lockManager.lock("bpm.engine.starting")) {
                    Thread.sleep(Long.MAX_VALUE);
                } catch (Exception ignored) {
                }
            });
            otherNode.start();
            // TIMED_WAITING is taken as the sign that the thread has reached its long sleep while
            // holding the lock.
            while (otherNode.getState() != Thread.State.TIMED_WAITING) {
                Thread.sleep(10);
            }
            assertNull(host.start());
            // Interrupting ends the sleep, and leaving the try block then releases the lock.
            otherNode.interrupt();
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {POSTGRES, MARIADB})
    void aFreshDatabaseIsBaselinedAt711(final String server) throws Exception {
        try (WpmHost host = new WpmHost(WpmHost.freshDatabase(server, "wpm_fresh"))) {
            assertProcessRuns(host.start());
            // An empty database is baselined straight at 7.11, with no earlier versions.
            assertEquals(List.of("7.11"), flywayHistory(host));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {POSTGRES, MARIADB})
    void aCamunda78SchemaIsMigratedTo711(final String server) throws Exception {
        try (WpmHost host = new WpmHost(WpmHost.freshDatabase(server, "wpm_old"))) {
            final String dialect = server.contains("postgresql") ? "postgres" : "mariadb";
            try (Connection connection = host.dataSource.getConnection()) {
                // Runs the seven Camunda 7.8 create scripts for the dialect, so the database holds
                // the old schema before the engine starts.
                for (String part : new String[]{"engine", "history", "identity", "case.engine", "case.history", "decision.engine", "decision.history"}) {
                    ScriptUtils.executeSqlScript(connection, new ClassPathResource(
                            "camunda78/org/camunda/bpm/engine/db/create/activiti." + dialect + ".create." + part + ".sql"));
                }
            }
            assertProcessRuns(host.start());
            // The history begins at 7.8, and each later version up to 7.11 is applied in order.
            assertEquals(List.of("7.8", "7.9", "7.10", "7.11"), flywayHistory(host));
        }
    }

    @Test
    void noMigrationWhenAutoMigrateSchemaIsOff() throws Exception {
        // With auto-migration off, the process still runs, but no Flyway history table appears.
        System.setProperty("bpm.autoMigrateSchema", "false");
        try (WpmHost host = new WpmHost(WpmHost.freshDatabase(POSTGRES, "wpm_fresh"))) {
            assertProcessRuns(host.start());
            assertFalse(hasFlywayHistory(host));
        }
    }

    @Test
    void databaseDriverFromJdbcUrl() {
        // Matching ignores leading spaces and case. An unknown subprotocol gives UNKNOWN, whose
        // directory name is null, while a URL without the jdbc: prefix, or null, throws
        // IllegalArgumentException.
        assertEquals(DatabaseDriver.POSTGRES, DatabaseDriver.fromJdbcUrl("jdbc:postgresql://host/db"));
        assertEquals(DatabaseDriver.MARIADB, DatabaseDriver.fromJdbcUrl("  jdbc:MariaDB://host/db"));
        assertEquals(DatabaseDriver.MSSQL, DatabaseDriver.fromJdbcUrl("jdbc:sqlserver://host"));
        assertEquals(DatabaseDriver.H2, DatabaseDriver.fromJdbcUrl("jdbc:h2:mem:x"));
        assertEquals(DatabaseDriver.UNKNOWN, DatabaseDriver.fromJdbcUrl("jdbc:derby:x"));
        assertNull(DatabaseDriver.UNKNOWN.getDirectoryName());
        assertThrows(IllegalArgumentException.class, () -> DatabaseDriver.fromJdbcUrl("postgresql://host/db"));
        assertThrows(IllegalArgumentException.class, () -> DatabaseDriver.fromJdbcUrl(null));
    }
}
