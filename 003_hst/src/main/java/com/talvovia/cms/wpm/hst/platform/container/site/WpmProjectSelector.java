/*
 * Picks one project from a stream. It keeps projects in the RUNNING state that also pass the
 * configured RunnableProjectFilter for the given time and context, then reduces the survivors
 * pairwise with the configured RunnableProjectSelector.
 */
package com.talvovia.cms.wpm.hst.platform.container.site;

import com.talvovia.cms7.services.wpm.project.Project;
import com.talvovia.cms7.services.wpm.project.ProjectState;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.hippoecm.hst.core.request.HstRequestContext;

/**
 * Implementation for ProjectSelector interface
 */
public class WpmProjectSelector implements ProjectSelector {

    private RunnableProjectFilter runnableProjectFilter;
    private RunnableProjectSelector runnableProjectSelector;

    public void setRunnableProjectFilter(final RunnableProjectFilter runnableProjectFilter) {
        this.runnableProjectFilter = runnableProjectFilter;
    }

    public void setRunnableProjectSelector(final RunnableProjectSelector runnableProjectSelector) {
        this.runnableProjectSelector = runnableProjectSelector;
    }

    /**
     * Both collaborators must be set through the setters before this is called.
     */
    public Optional<Project> selectProject(final Stream<Project> projectStream, final long epochMillis, HstRequestContext context) {
        final Predicate<Project> contextualProjectFilter = bindContext(epochMillis, context);
        // No survivors gives an empty Optional, and a single survivor is returned without calling
        // select.
        return projectStream
                .filter(p -> ProjectState.RUNNING.equals(p.getState()))
                .filter(contextualProjectFilter)
                .reduce(runnableProjectSelector::select);
    }

    /**
     * The time and context are captured so the three-argument filter fits Stream.filter.
     */
    private Predicate<Project> bindContext(final long epochMillis, final HstRequestContext context) {
        return project -> runnableProjectFilter.filter(project, epochMillis, context);
    }

}
