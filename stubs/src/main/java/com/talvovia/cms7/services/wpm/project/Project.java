// Stand-in for the host CMS's services API: only the members the plug-ins call.
package com.talvovia.cms7.services.wpm.project;

import java.util.Calendar;

/**
 * A project whose branch the site may show: it is runnable at a time inside its running window,
 * whose bounds are optional and inclusive.
 */
public class Project {

    private final String id;
    private final ProjectState state;
    private final Calendar startRunningFrom;
    private final Calendar stopRunningAfter;

    public Project(final String id, final ProjectState state, final Calendar startRunningFrom, final Calendar stopRunningAfter) {
        this.id = id;
        this.state = state;
        this.startRunningFrom = startRunningFrom;
        this.stopRunningAfter = stopRunningAfter;
    }

    public String getId() {
        return id;
    }

    public ProjectState getState() {
        return state;
    }

    public Calendar getStartRunningFrom() {
        return startRunningFrom;
    }

    public Calendar getStopRunningAfter() {
        return stopRunningAfter;
    }

    public boolean isRunnableAt(final long epochMillis) {
        return (startRunningFrom == null || startRunningFrom.getTimeInMillis() <= epochMillis)
                && (stopRunningAfter == null || epochMillis <= stopRunningAfter.getTimeInMillis());
    }

    @Override
    public String toString() {
        return id;
    }
}
