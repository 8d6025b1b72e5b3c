// Stand-in for the host CMS's services API: only the members the plug-ins call.
package org.talvovia.cms7.services.cmscontext;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * What the CMS knows of a user's session, kept in the HTTP session under SESSION_KEY.
 */
public class CmsSessionContext {

    public static final String SESSION_KEY = CmsSessionContext.class.getName();

    private final Map<String, Serializable> contextPayload = new HashMap<>();

    public static CmsSessionContext getContext(final HttpSession session) {
        return (CmsSessionContext) session.getAttribute(SESSION_KEY);
    }

    public Map<String, Serializable> getContextPayload() {
        return contextPayload;
    }
}
