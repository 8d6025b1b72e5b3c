/*
 * Picks one of two projects, and is used as a pairwise stream reducer.
 */
package com.talvovia.cms.wpm.hst.platform.container.site;

import com.talvovia.cms7.services.wpm.project.Project;

@FunctionalInterface
public interface RunnableProjectSelector {

    Project select(Project project1, Project project2);

}
