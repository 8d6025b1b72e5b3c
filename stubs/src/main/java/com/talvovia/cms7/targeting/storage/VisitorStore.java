// Stand-in for the host CMS's targeting API: only the members the plug-ins call.
package com.talvovia.cms7.targeting.storage;

import com.talvovia.cms7.targeting.data.VisitorData;

import java.util.Map;

public interface VisitorStore extends DataExpirationEnabledStore {

    void storeVisitorData(String visitorId, VisitorData visitorData);

    VisitorData retrieveVisitorData(String visitorId);

    Map<String, VisitorData> retrieveLatestVisitors(long fromTimestamp, int limit);

    long clearVisitorData() throws Exception;
}
