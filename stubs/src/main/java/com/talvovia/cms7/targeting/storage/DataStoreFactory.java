// Stand-in for the host CMS's targeting API: only the members the plug-ins call.
package com.talvovia.cms7.targeting.storage;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

public interface DataStoreFactory {

    void initialize(Map<String, Object> properties) throws DataStoreCreationException;

    RequestLogStore createRequestLogStore(ObjectMapper mapper) throws DataStoreCreationException;

    void scheduleRequestLogCleanup(RequestLogStore requestLogStore);

    StatisticsStore createStatisticsStore(String clusterNodeId) throws DataStoreCreationException;

    VisitorStore createVisitorStore(ObjectMapper mapper) throws DataStoreCreationException;

    void scheduleVisitorCleanup(VisitorStore visitorStore);

    void scheduleVisitCleanup(VisitStore visitStore);

    StoreStateMonitor createStoreStateMonitor() throws DataStoreCreationException;

    String getStoreCacheKey();
}
