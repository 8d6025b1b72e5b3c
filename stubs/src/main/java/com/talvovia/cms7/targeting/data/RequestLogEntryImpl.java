// Stand-in for the host CMS's targeting API: only the members the plug-ins call.
package com.talvovia.cms7.targeting.data;

import java.util.Date;

/**
 * A request log entry as a JSON bean.
 */
public class RequestLogEntryImpl implements RequestLogEntry {

    private String visitorId;
    private Date timestamp;

    public RequestLogEntryImpl() {
    }

    public RequestLogEntryImpl(final String visitorId, final Date timestamp) {
        this.visitorId = visitorId;
        this.timestamp = timestamp;
    }

    @Override
    public String getVisitorId() {
        return visitorId;
    }

    public void setVisitorId(final String visitorId) {
        this.visitorId = visitorId;
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final Date timestamp) {
        this.timestamp = timestamp;
    }
}
