// Stand-in for the host CMS's targeting API: only the members the plug-ins call.
package com.talvovia.cms7.targeting.storage;

import com.talvovia.cms7.targeting.data.RequestLogEntry;

import java.util.List;

public interface RequestLogStore extends DataExpirationEnabledStore {

    void storeLogEntry(RequestLogEntry entry);

    void storeLogEntries(List<RequestLogEntry> logEntries);

    Iterable<RequestLogEntry> retrieveLogEntries(String visitorId, long timestamp, int max);

    List<RequestLogEntry> retrieveInterval(long fromTimestamp, long toTimestamp, int max) throws DataStoreException;

    long getFirstRequestTime() throws DataStoreException;
}
