// Stand-in for the host CMS's targeting API: only the members the plug-ins call.
package com.talvovia.cms7.targeting.storage;

public class DataStoreException extends Exception {

    public DataStoreException(final String message) {
        super(message);
    }

    public DataStoreException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
