// Stand-in for the host CMS's services API: only the members the plug-ins call.
package org.talvovia.cms7.services.lock;

public class LockException extends Exception {

    public LockException(final String message) {
        super(message);
    }
}
