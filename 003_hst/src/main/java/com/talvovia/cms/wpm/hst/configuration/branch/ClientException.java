package com.talvovia.cms.wpm.hst.configuration.branch;

/**
 * This exception can be used to indicate that an error occurred because of invalid parameters given by the client.
 */
public class ClientException extends RuntimeException {

    /**
     * Unchecked, so it can pass through callers without being declared.
     */
    public ClientException(final String message) {
        super(message);
    }
}
