// Stand-in for the host CMS's services API: only the members the plug-ins call.
package com.talvovia.cms7.services.wpm;

public class WpmIllegalStateException extends Exception {

    public WpmIllegalStateException(final String message) {
        super(message);
    }
}
