// Stand-in for the host CMS's services API: only the members the plug-ins call.
package com.talvovia.cms7.services.hst;

public class BranchResult {

    private boolean success;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(final boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "BranchResult{success=" + success + ", message='" + message + "'}";
    }
}
