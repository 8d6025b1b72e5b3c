// Stand-in for the host CMS's services API: only the members the plug-ins call.
package com.talvovia.cms7.services.wpm.project;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface ProjectService {

    /**
     * The projects by id, as the request may see them.
     */
    Map<String, Project> getProjects(HttpServletRequest request);
}
