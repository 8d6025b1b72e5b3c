/*
 * Chooses, from two projects, the one with the shorter running window. A missing start or stop
 * time is mapped to a very large pseudo duration, so bounded windows win over open-ended ones.
 */
package com.talvovia.cms.wpm.hst.platform.container.site;

import com.talvovia.cms7.services.wpm.project.Project;

import java.time.Instant;
import java.util.Calendar;

/**
 * Makes sure projects with precisely scheduled running windows have priority over infinite projects
 */
public class ShortestDurationReducer implements RunnableProjectSelector {

    // leave a little margin to accommodate later additions of offsets
    private static final long PSEUDO_INFINITY = Long.MAX_VALUE >> 1;

    @Override
    public Project select(Project project1, Project project2) {
        final long durationP1 = getRunningDuration(project1);
        final long durationP2 = getRunningDuration(project2);
        // On equal durations the first argument wins, so in a stream reduce the earlier project is
        // kept.
        return (durationP1 <= durationP2) ? project1 : project2;
    }

    private long getRunningDuration(final Project project) {

        final Calendar startRunningFrom = project.getStartRunningFrom();
        final Calendar stopRunningAfter = project.getStopRunningAfter();

        // A project with no window at all gets the largest possible value and loses to everything.
        if (startRunningFrom == null && stopRunningAfter == null) {
            return Long.MAX_VALUE;
        } else if (startRunningFrom == null) {
            // With only a stop time, an earlier stop gives a smaller value. Both start and stop
            // missing still ranks above this case.
            return stopRunningAfter.getTimeInMillis() + PSEUDO_INFINITY;
        } else if (stopRunningAfter == null) {
            // With only a start time, a later start gives a smaller value.
            return PSEUDO_INFINITY - startRunningFrom.getTimeInMillis();
        } else {
            final long start = startRunningFrom.getTimeInMillis();
            final long stop = stopRunningAfter.getTimeInMillis();
            final long delta = stop - start;
            // A stop time before the start time throws IllegalStateException.
            if (delta >= 0) {
                return delta;
            }
            String message = String.format("Project %s is invalid: startRunningFrom (%s) must be before stopRunningAfter (%s)",
                    project, Instant.ofEpochMilli(start), Instant.ofEpochMilli(stop));
            throw new IllegalStateException(message);
        }

    }
}
