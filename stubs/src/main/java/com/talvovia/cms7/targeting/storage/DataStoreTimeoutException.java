// Stand-in for the host CMS's targeting API: only the members the plug-ins call.
package com.talvovia.cms7.targeting.storage;

public class DataStoreTimeoutException extends RuntimeException {

    public DataStoreTimeoutException(final Throwable cause) {
        super(cause);
    }

    public DataStoreTimeoutException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
