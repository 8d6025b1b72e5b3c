package com.talvovia.cms.wpm;

import com.talvovia.cms7.services.bpm.ExternalProcessService;
import com.talvovia.cms7.services.wpm.WpmLifeCycleService;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.camunda.bpm.container.RuntimeContainerDelegate;
import org.camunda.bpm.engine.ProcessEngine;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.talvovia.cms7.services.HippoServiceRegistry;
import org.talvovia.cms7.services.lock.LockManager;

/**
 * The CMS's part, as in the example: a context holding the DataSource that scans the bootstrap
 * package, a recording WpmLifeCycleService and a LockManager in the service registry.
 */
class WpmHost implements AutoCloseable {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory H2 database until the JVM ends, so its tables outlive
     * the connection that made them.
     */
    static final String H2 = "jdbc:h2:mem:wpm;DB_CLOSE_DELAY=-1;MODE=LEGACY";

    final List<String> transitions = new ArrayList<>();
    final DriverManagerDataSource dataSource;
    final LockManager lockManager = new LockManager();
    private final AnnotationConfigApplicationContext cms = new AnnotationConfigApplicationContext();
    private final WpmLifeCycleService lifeCycleService = (transition, businessKey, processInstanceId) ->
            transitions.add(transition + " " + businessKey);

    WpmHost(final String url) {
        // The user follows the URL: postgres for PostgreSQL, sa for H2, root for anything else,
        // always with an empty password. PostgreSQL is tested first.
        dataSource = new DriverManagerDataSource(url, url.contains("postgresql") ? "postgres" : url.contains(":h2:") ? "sa" : "root", "");
        // The DataSource must be registered before scan and refresh so the bootstrap beans can be
        // wired with it.
        cms.registerBean(DataSource.class, () -> dataSource);
        cms.scan("com.talvovia.cms.wpm.bootstrap");
        cms.refresh();
        HippoServiceRegistry.register(lifeCycleService, WpmLifeCycleService.class);
    }

    /** A new, empty database of that name on the PostgreSQL or MariaDB of this machine. */
    static String freshDatabase(final String server, final String name) throws Exception {
        // DROP and CREATE are issued from the existing database 'test', because a server will not
        // drop the database a connection is using.
        final String url = server + "/test";
        final DataSource admin = new DriverManagerDataSource(url, url.contains("postgresql") ? "postgres" : "root", "");
        try (Connection connection = admin.getConnection(); Statement statement = connection.createStatement()) {
            // The name goes into the SQL as it is, so it must be a plain identifier on both
            // servers. WITH (FORCE) lets PostgreSQL drop it despite open connections.
            statement.execute("DROP DATABASE IF EXISTS " + name + (url.contains("postgresql") ? " WITH (FORCE)" : ""));
            statement.execute("CREATE DATABASE " + name);
        }
        return server + "/" + name + (url.contains("postgresql") ? "" : "?nullDatabaseMeansCurrent=true");
    }

    ExternalProcessService start() {
        // The LockManager enters the registry only here, not in the constructor. close removes it
        // again.
        HippoServiceRegistry.register(lockManager, LockManager.class);
        return HippoServiceRegistry.getService(ExternalProcessService.class);
    }

    @Override
    public void close() {
        // The context closes first, and only then are the host's services taken out of the
        // registry.
        cms.close();
        HippoServiceRegistry.unregister(lockManager, LockManager.class);
        HippoServiceRegistry.unregister(lifeCycleService, WpmLifeCycleService.class);
        // the engine stays in the runtime container after its context closed; a test removes it for the next one
        final RuntimeContainerDelegate container = RuntimeContainerDelegate.INSTANCE.get();
        for (ProcessEngine engine : container.getProcessEngineService().getProcessEngines()) {
            container.unregisterProcessEngine(engine);
        }
    }
}
