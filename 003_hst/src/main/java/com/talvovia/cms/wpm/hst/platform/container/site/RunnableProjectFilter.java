/*
 * Tells whether a project qualifies at a given epoch-millisecond time and request context.
 */
package com.talvovia.cms.wpm.hst.platform.container.site;

import com.talvovia.cms7.services.wpm.project.Project;

import org.hippoecm.hst.core.request.HstRequestContext;

@FunctionalInterface
public interface RunnableProjectFilter {

    boolean filter(Project project, long epochMillis, HstRequestContext context);

}
