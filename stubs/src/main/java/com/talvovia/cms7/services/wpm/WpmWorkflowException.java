// Stand-in for the host CMS's services API: only the members the plug-ins call.
package com.talvovia.cms7.services.wpm;

public class WpmWorkflowException extends Exception {

    public WpmWorkflowException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
