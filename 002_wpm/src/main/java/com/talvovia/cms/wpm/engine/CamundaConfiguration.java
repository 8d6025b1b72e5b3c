/*
 * Defines the process engine beans on an injected DataSource: a transaction manager, the engine
 * configuration and the engine built from it. Before the configuration is built, and unless
 * bpm.autoMigrateSchema is false, the driver is read from the JDBC URL. H2 and Oracle skip Flyway.
 * Other databases either migrate existing Camunda tables from version 7.8 up to 7.11, or, when the
 * tables are absent, only record a 7.11 baseline. The engine's own schema update then creates or
 * completes the tables when it starts.
 */
package com.talvovia.cms.wpm.engine;

import java.sql.ResultSet;

import javax.sql.DataSource;

import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.spring.SpringProcessEngineConfiguration;
import org.camunda.bpm.engine.spring.container.ManagedProcessEngineFactoryBean;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.configuration.FluentConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.MetaDataAccessException;

/**
 * Spring Configuration for creating and configuring the Camunda embedded Engine.
 * Unless disabled, existing Camunda tables are migrated with Flyway for the supported databases.
 */
@Configuration
public class CamundaConfiguration {
    private static final Logger log = LoggerFactory.getLogger(CamundaConfiguration.class);

    private static final String DEPLOYMENT_NAME = "HippoWpmSpringDeployment";

    /**
     * Baseline for existing tables and target of every migration; when no Camunda tables exist,
     * migrate records the target itself as the baseline.
     */
    static final Version CAMUNDA_BASELINE_VERSION = Version.parse("7.8");
    static final Version CAMUNDA_TARGET_VERSION = Version.parse("7.11");


    /**
     * classpath*: collects matching files from the root of every classpath entry; all of them are
     * deployed under DEPLOYMENT_NAME.
     */
    @Value("classpath*:/*.bpmn20.xml")
    private Resource[] resources;

    @Value("${bpm.jdbcBatchProcessing:false}")
    private boolean jdbcBatchProcessing;

    /**
     * The field initializer is replaced by the injected property, which also defaults to true.
     */
    @Value("${bpm.autoMigrateSchema:true}")
    private Boolean autoMigrateSchema = true;

    private final DataSource dataSource;
    private final ApplicationContext applicationContext;

    @Autowired
    public CamundaConfiguration(final DataSource dataSource, final ApplicationContext applicationContext) {
        this.dataSource = dataSource;
        this.applicationContext = applicationContext;
    }

    @Bean
    DataSourceTransactionManager transactionManager() {
        return new DataSourceTransactionManager(dataSource);
    }

    @Bean
    public SpringProcessEngineConfiguration processEngineConfiguration() throws MetaDataAccessException {
        if (autoMigrateSchema) {
            // fromJdbcUrl throws IllegalArgumentException when the URL does not start with jdbc,
            // which fails bean creation; a URL such as jdbc:postgresql:... maps to POSTGRES.
            final String jdbcUrl = JdbcUtils.extractDatabaseMetaData(dataSource, "getURL");
            DatabaseDriver databaseDriver = DatabaseDriver.fromJdbcUrl(jdbcUrl);

            // For H2 and Oracle, Flyway does not run; their tables are left to the schema update
            // configured below.
            if (DatabaseDriver.H2.equals(databaseDriver) || DatabaseDriver.ORACLE.equals(databaseDriver)) {
                log.debug("Skipping migration, database migration not supported for the {} driver.", databaseDriver);
            } else {
                migrate(databaseDriver);
            }
        } else {
            log.debug("Skipping migration because system property bpm.autoMigrateSchema is set to false");
        }

        final SpringProcessEngineConfiguration springProcessEngineConfiguration = new SpringProcessEngineConfiguration();
        springProcessEngineConfiguration.setDataSource(dataSource);
        // Calling the @Bean method here goes through the configuration proxy, so the engine shares
        // the transactionManager singleton instead of getting a second instance.
        springProcessEngineConfiguration.setTransactionManager(transactionManager());
        // With "true", the engine creates missing tables or updates them when it starts, after any
        // Flyway step above.
        springProcessEngineConfiguration.setDatabaseSchemaUpdate(Boolean.TRUE.toString());
        // With the job executor off, this engine does not itself pick up asynchronous jobs or
        // timers.
        springProcessEngineConfiguration.setJobExecutorActivate(false);
        springProcessEngineConfiguration.setDeploymentName(DEPLOYMENT_NAME);
        springProcessEngineConfiguration.setDeploymentResources(resources);
        springProcessEngineConfiguration.setJdbcBatchProcessing(jdbcBatchProcessing);

        return springProcessEngineConfiguration;
    }

    @Bean
    public ProcessEngine processEngine(final SpringProcessEngineConfiguration springProcessEngineConfiguration) throws Exception {
        final ManagedProcessEngineFactoryBean managedProcessEngineFactoryBean = new ManagedProcessEngineFactoryBean();
        managedProcessEngineFactoryBean.setProcessEngineConfiguration(springProcessEngineConfiguration);
        managedProcessEngineFactoryBean.setApplicationContext(applicationContext);
        // getObject builds the engine from the configuration, and the BPMN resources are deployed
        // at that point.
        return managedProcessEngineFactoryBean.getObject();
    }


    private void migrate(final DatabaseDriver databaseDriver) throws MetaDataAccessException {
        // The presence of ACT_ID_USER is taken as the sign that Camunda tables already exist. The
        // table name is matched in the case the database stores it in (PostgreSQL folds to lower).
        final Boolean hasCamundaTables = JdbcUtils.extractDatabaseMetaData(dataSource, databaseMetaData -> {
            try (ResultSet resultSet = databaseMetaData.getTables(null, null,
                    databaseMetaData.storesLowerCaseIdentifiers() ? "act_id_user" : "ACT_ID_USER", null)) {
                return resultSet.next();
            }
        });
        final FluentConfiguration configure = Flyway.configure().dataSource(dataSource);
        // Existing tables: if there is no Flyway history yet, a baseline is recorded at 7.8 and
        // the scripts above it up to 7.11 are applied from db/migration/<directoryName>, for
        // example db/migration/postgres.
        if (hasCamundaTables) {
            String locations = String.format("classpath:/db/migration/%s", databaseDriver.getDirectoryName());
            final Flyway flyway = configure.locations(locations)
                    .baselineOnMigrate(true)
                    .baselineVersion(CAMUNDA_BASELINE_VERSION.toString())
                    .target(CAMUNDA_TARGET_VERSION.toString())
                    .load();
            flyway.migrate();
        } else {
            // Empty database: only a 7.11 baseline is recorded and no script runs. The engine then
            // creates current tables, and later starts find the history at 7.11, so nothing is
            // applied until the target is raised.
            configure
                    .baselineVersion(CAMUNDA_TARGET_VERSION.toString())
                    .load()
                    .baseline();
        }
    }
}
