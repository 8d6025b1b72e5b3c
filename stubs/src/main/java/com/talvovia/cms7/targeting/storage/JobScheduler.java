// Stand-in for the host CMS's targeting API: only the members the plug-ins call.
package com.talvovia.cms7.targeting.storage;

import java.time.Duration;
import java.time.Instant;

import org.hippoecm.hst.core.container.ComponentManager;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Runs the jobs it is given on a thread pool. The host registers one in its component manager
 * under this class's name.
 */
public class JobScheduler {

    private final ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();

    public JobScheduler() {
        scheduler.setThreadNamePrefix("job-scheduler-");
        scheduler.setDaemon(true);
        scheduler.setAwaitTerminationSeconds(10);
        scheduler.initialize();
    }

    public static JobScheduler lookup(final ComponentManager componentManager) {
        return componentManager.getComponent(JobScheduler.class.getName());
    }

    public void addJob(final FixedDelayJob job) {
        scheduler.scheduleWithFixedDelay(job.getRunnable(), Instant.now().plusMillis(job.getInitialDelay()),
                Duration.ofMillis(job.getDelay()));
    }

    public void addJob(final CronJob job) {
        scheduler.schedule(job.getRunnable(), job.getTrigger());
    }

    public void shutdown() {
        scheduler.shutdown();
    }
}
