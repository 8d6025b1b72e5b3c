// Stand-in for the host CMS's targeting API: only the members the plug-ins call.
package com.talvovia.cms7.targeting.storage;

import org.springframework.scheduling.Trigger;

/**
 * A job that runs whenever its trigger fires.
 */
public class CronJob {

    private final String name;
    private final Runnable runnable;
    private final Trigger trigger;

    public CronJob(final String name, final Runnable runnable, final Trigger trigger) {
        this.name = name;
        this.runnable = runnable;
        this.trigger = trigger;
    }

    public String getName() {
        return name;
    }

    public Runnable getRunnable() {
        return runnable;
    }

    public Trigger getTrigger() {
        return trigger;
    }
}
