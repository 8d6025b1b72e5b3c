// Stand-in for the host CMS's targeting API: only the members the plug-ins call.
package com.talvovia.cms7.targeting.storage;

/**
 * A job that runs first after initialDelay and then every delay milliseconds after the previous
 * run ended.
 */
public class FixedDelayJob {

    private final String name;
    private final Runnable runnable;
    private final long initialDelay;
    private final long delay;

    public FixedDelayJob(final String name, final Runnable runnable, final long initialDelay, final long delay) {
        this.name = name;
        this.runnable = runnable;
        this.initialDelay = initialDelay;
        this.delay = delay;
    }

    public String getName() {
        return name;
    }

    public Runnable getRunnable() {
        return runnable;
    }

    public long getInitialDelay() {
        return initialDelay;
    }

    public long getDelay() {
        return delay;
    }
}
