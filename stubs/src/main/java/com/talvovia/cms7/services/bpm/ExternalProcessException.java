// Stand-in for the host CMS's services API: only the members the plug-ins call.
package com.talvovia.cms7.services.bpm;

public class ExternalProcessException extends RuntimeException {

    public ExternalProcessException(final String message) {
        super(message);
    }
}
