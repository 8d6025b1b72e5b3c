// Stand-in for the host CMS's targeting API: only the members the plug-ins call.
package com.talvovia.cms7.targeting.data;

import java.util.Date;

public interface RequestLogEntry {

    String getVisitorId();

    Date getTimestamp();
}
