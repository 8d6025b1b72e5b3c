package com.talvovia.cms.wpm.hst.platform.container.site;

import com.talvovia.cms7.services.wpm.project.Project;

import java.util.Optional;
import java.util.stream.Stream;

import org.hippoecm.hst.core.request.HstRequestContext;

/**
 * A filter-reduce operation implemented internally with two very thin interfaces
 */
public interface ProjectSelector {

    /**
     * Narrows the projects down to at most one. Returns empty when none qualify.
     */
    Optional<Project> selectProject(Stream<Project> projects, long epochMillis, HstRequestContext context);

}
