// Stand-in for the host CMS's targeting API: only the members the plug-ins call.
package com.talvovia.cms7.targeting.storage;

public class DataStoreCreationException extends Exception {

    public DataStoreCreationException(final String message) {
        super(message);
    }

    public DataStoreCreationException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
