package com.talvovia.cms.wpm.engine;

import java.util.Locale;

/**
 * Enum indicating which type of database driver is being used on the Camunda datasource. Database migration is
 * database-specific. As new database drivers become supported, a migration path for Flyway needs to be added to
 * {@code db/migration} on the classpath, and a new {@code DatabaseDriver} needs to be added with a corresponding directoryName.
 * <p>
 * Example: the {@code UNKNOWN} {@code DatabaseDriver}, which is the driver Flyway won't know what to do with,
 * has {@code null} directoryName since there is no corresponding directory in {@code db/migration}.
 */
public enum DatabaseDriver {
    /**
     * Order matters: fromJdbcUrl returns the first prefix match. UNKNOWN comes first, so a URL
     * whose identifier starts with "unknown" maps to it.
     */
    UNKNOWN("unknown", null),
    DB2("db2", "db2"),
    H2("h2", "h2"),
    MARIADB("mariadb", "mariadb"),
    MSSQL("sqlserver", "mssql"),
    MYSQL("mysql", "mysql"),
    ORACLE("oracle", "oracle"),
    POSTGRES("postgresql", "postgres");

    private final String jdbcIdentifier;
    private final String directoryName;

    DatabaseDriver(String jdbcIdentifier, String directoryName) {
        this.jdbcIdentifier = jdbcIdentifier;
        this.directoryName = directoryName;
    }

    public String getJdbcIdentifier() {
        return jdbcIdentifier;
    }

    public String getDirectoryName() {
        return directoryName;
    }


    /**
     * @param jdbcUrl The JDBC url to use to determine the type of database being used
     * @return DatabaseDriver based on JDBC identifier for initiating the correct migration path.
     * {@link DatabaseDriver#UNKNOWN} will be returned if the JDBC identifier can't be matched to any known
     * {@code DatabaseDriver} instances jdbc identifiers.
     */
    public static DatabaseDriver fromJdbcUrl(final String jdbcUrl) {
        // Null or non-jdbc input throws instead of returning UNKNOWN; leading whitespace is
        // accepted.
        if (jdbcUrl == null || !jdbcUrl.trim().startsWith("jdbc")) {
            throw new IllegalArgumentException(String.format("jdbc url must start with jdbc, but it is %s", jdbcUrl));
        }
        final String jdbcUrlWorkingCopy = jdbcUrl.trim();

        String identifier = jdbcUrlWorkingCopy.substring("jdbc".length()).trim().replaceFirst(":", "")
                .toLowerCase(Locale.ENGLISH);

        for (DatabaseDriver enumValue : DatabaseDriver.values()) {
            // A prefix test, so an identifier that starts with another one would be caught by
            // whichever appears earlier in the enum.
            if (identifier.startsWith(enumValue.jdbcIdentifier)) {
                return enumValue;
            }
        }
        return DatabaseDriver.UNKNOWN;
    }
}
