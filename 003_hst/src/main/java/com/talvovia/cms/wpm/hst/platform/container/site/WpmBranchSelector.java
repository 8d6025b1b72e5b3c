/*
 * Picks a branch id from the project service. It fetches all projects for the current servlet
 * request, lets the configured ProjectSelector choose one at the given time, and returns that
 * project's id, or an empty Optional.
 */
package com.talvovia.cms.wpm.hst.platform.container.site;

import com.talvovia.cms7.services.wpm.project.Project;
import com.talvovia.cms7.services.wpm.project.ProjectService;

import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import org.hippoecm.hst.core.request.HstRequestContext;
import org.talvovia.cms7.services.HippoServiceRegistry;

/**
 * BranchSelector implementation based on the WPM project service
 */
public class WpmBranchSelector implements BranchSelector {

    /**
     * This must be set before selectBranch runs, which calls it with no null check.
     */
    private ProjectSelector projectSelector;
    /**
     * By default the service is looked up in HippoServiceRegistry on every call. The
     * package-private setter below replaces this lookup.
     */
    private Supplier<ProjectService> projectServiceSupplier = () -> HippoServiceRegistry.getService(ProjectService.class);

    public void setProjectSelector(final ProjectSelector selector) {
        this.projectSelector = selector;
    }

    void setProjectServiceSupplier(final Supplier<ProjectService> projectServiceSupplier) {
        this.projectServiceSupplier = projectServiceSupplier;
    }

    @Override
    public Optional<String> selectBranch(long epochMillis, HstRequestContext context) {
        final ProjectService projectService = projectServiceSupplier.get();
        final Map<String, Project> projectMap = projectService.getProjects(context.getServletRequest());
        return projectSelector.selectProject(projectMap.values().stream(), epochMillis, context)
                .map(Project::getId);
    }

}
