// Stand-in for the host CMS's services API: only the members the plug-ins call.
package com.talvovia.cms7.services.wpm;

public final class WpmConstants {

    /**
     * Key in the CMS session context payload of the project active in the channel manager.
     */
    public static final String ATTRIBUTE_SESSION_CONTEXT_ACTIVE_PROJECT_ID = "wpm.activeProjectId";

    private WpmConstants() {
    }
}
