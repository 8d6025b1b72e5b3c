/*
 * Accepts a project when its own isRunnableAt reports it runnable at the given time; the request
 * context is ignored.
 */
package com.talvovia.cms.wpm.hst.platform.container.site;

import com.talvovia.cms7.services.wpm.project.Project;

import org.hippoecm.hst.core.request.HstRequestContext;

public class TimeWindowedRunningFilter implements RunnableProjectFilter {

    @Override
    public boolean filter(Project project, long epochMillis, HstRequestContext context) {
        return project.isRunnableAt(epochMillis);
    }
}
