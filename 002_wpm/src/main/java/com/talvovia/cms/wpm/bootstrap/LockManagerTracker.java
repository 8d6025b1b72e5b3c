/*
 * Waits for a LockManager to be offered by the HippoServiceRegistry, then builds and starts a
 * separate Spring context for the process engine while holding a named lock. The lock is tried up
 * to maxLockAcquisitionAttempts times, with a fixed sleep after each failure. If every attempt
 * fails, only an error is logged and no context exists. The new context takes its DataSource from
 * the CMS application context, which setApplicationContext stores before init registers the
 * tracker. destroy unregisters the tracker and closes a context that was started.
 */
package com.talvovia.cms.wpm.bootstrap;

import com.talvovia.cms.wpm.engine.project.ProjectConfiguration;
import com.talvovia.cms.wpm.engine.service.ExternalServicesConfiguration;
import com.talvovia.cms7.services.bpm.ExternalProcessService;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.sql.DataSource;

import org.talvovia.cms7.services.HippoServiceRegistry;
import org.talvovia.cms7.services.ProxiedServiceHolder;
import org.talvovia.cms7.services.ProxiedServiceTracker;
import org.talvovia.cms7.services.lock.LockException;
import org.talvovia.cms7.services.lock.LockManager;
import org.talvovia.cms7.services.lock.LockResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Orchestration component that uses {@link HippoServiceRegistry#addTracker(ProxiedServiceTracker, Class)} to wait for
 * the Hippo {@link LockManager} and then starts the Camunda application context while holding a lock, retrying a
 * limited number of times when the lock cannot be acquired. It only uses externally available dependencies like the
 * CMS ApplicationContext and its {@link DataSource} for setting up the Camunda ApplicationContext.
 */
@Component
public class LockManagerTracker implements ProxiedServiceTracker<LockManager>, ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(LockManagerTracker.class);

    /**
     * Lock name shared by every instance of this tracker; the holder starts its engine context
     * while the others wait and retry.
     */
    private static final String BPM_ENGINE_STARTING_KEY = "bpm.engine.starting";

    private final Duration lockFailedDelayDuration;
    private final int maxLockAcquisitionAttempts;
    private ApplicationContext applicationContext;
    private AnnotationConfigApplicationContext camundaApplicationContext;

    /**
     * Both values come from Spring properties, defaulting to 2 seconds and 20 attempts; the
     * seconds are kept as a Duration and turned into milliseconds only when sleeping.
     */
    LockManagerTracker(
            @Value("${bpm.lockFailedDelaySeconds:2}") final int lockFailedDelaySeconds,
            @Value("${bpm.maxLockAcquisitionAttempts:20}") final int maxLockAcquisitionAttempts) {
        log.debug("Instantiated with bpm.lockFailedDelaySeconds = {}, bpm.maxLockAcquisitionAttempts = {}",
                lockFailedDelaySeconds, maxLockAcquisitionAttempts);
        this.lockFailedDelayDuration = Duration.ofSeconds(lockFailedDelaySeconds);
        this.maxLockAcquisitionAttempts = maxLockAcquisitionAttempts;
    }

    @Override
    public void setApplicationContext(final ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @PostConstruct
    public void init() {
        // Runs after the Aware callback, so applicationContext is already set by the time
        // serviceRegistered receives the LockManager.
        HippoServiceRegistry.addTracker(this, LockManager.class);
    }

    @PreDestroy
    public void destroy() {
        // Removing the tracker on shutdown stops a later LockManager registration from starting a
        // Camunda context for a destroyed bean. A started Camunda context is closed with it.
        HippoServiceRegistry.removeTracker(this, LockManager.class);
        if (camundaApplicationContext != null) {
            camundaApplicationContext.close();
        }
    }

    @Override
    public void serviceRegistered(final ProxiedServiceHolder<LockManager> serviceHolder) {
        final LockManager lockManager = serviceHolder.getServiceProxy();

        log.debug("{} is available", LockManager.class.getSimpleName());
        // Each pass tries the lock once; on failure it sleeps and counts. With the defaults, 20
        // failures take about 20 × 2 s = 40 s before the error is logged. A count of zero or less
        // skips the loop and logs the error at once.
        int attempt = 0;
        while (attempt < maxLockAcquisitionAttempts) {
            // Closing the LockResource at the end of the try releases the lock, whether the
            // context started and the method returned or initialization threw; only LockException
            // is caught, so any other failure leaves the method.
            try (final LockResource ignored = lockManager.lock(BPM_ENGINE_STARTING_KEY)) {
                log.debug("Initializing the Camunda application context");
                initializeCamundaApplicationContext();
                return;
            } catch (LockException lockException) {
                log.debug("Failed to acquire lock '{}', sleeping {} before retrying.", BPM_ENGINE_STARTING_KEY, lockFailedDelayDuration);
            }
            try {
                // sleep a bit and try again or fail eventually after a certain max number of attempts
                TimeUnit.MILLISECONDS.sleep(lockFailedDelayDuration.toMillis());
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag instead of dropping it; the loop still goes on to
                // the next attempt.
                Thread.currentThread().interrupt();
            }
            attempt++;
        }

        // Reached only when every attempt failed; nothing is thrown, so the CMS keeps running
        // without the engine context.
        log.error("Failed to acquire lock '{}' after sleeping {} for {} times. The Camunda application context has NOT" +
                        " been created. As a consequence the {} will not be available in the HippoServiceRegistry.",
                BPM_ENGINE_STARTING_KEY, lockFailedDelayDuration, maxLockAcquisitionAttempts,
                ExternalProcessService.class.getSimpleName());
    }

    /**
     * A context that is already running is left as it is when the LockManager goes away.
     */
    @Override
    public void serviceUnregistered(final ProxiedServiceHolder<LockManager> serviceHolder) {
        // intentionally left empty
    }

    private void initializeCamundaApplicationContext() {
        final DataSource dataSource = getDataSource();

        final AnnotationConfigApplicationContext annotationConfigApplicationContext = new AnnotationConfigApplicationContext();
        // The new context has no parent, so the CMS DataSource is registered in it before refresh
        // to make it available for injection there.
        annotationConfigApplicationContext.registerBean(DataSource.class, () -> dataSource);
        annotationConfigApplicationContext.register(ExternalServicesConfiguration.class, ProjectConfiguration.class);
        annotationConfigApplicationContext.refresh();
        log.debug("Starting the Camunda application context");
        // refresh created the beans; start then signals the lifecycle beans of the context.
        annotationConfigApplicationContext.start();
        log.debug("Started the Camunda application context");
        // Assigned only after start returns, so destroy has nothing to close if startup threw.
        camundaApplicationContext = annotationConfigApplicationContext;
    }

    private DataSource getDataSource() {
        log.debug("Retrieving dataSource from the webApplicationContext.");

        // getBean by type fails if the CMS context holds no DataSource or more than one.
        final DataSource dataSource = applicationContext.getBean(DataSource.class);
        log.debug("Found dataSource of type {}", dataSource.getClass());
        return dataSource;
    }
}
