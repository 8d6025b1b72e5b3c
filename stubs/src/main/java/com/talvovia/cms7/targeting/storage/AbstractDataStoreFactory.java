// Stand-in for the host CMS's targeting API: only the members the plug-ins call.
package com.talvovia.cms7.targeting.storage;

import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps the properties it was initialized with; the store cache key is made from them, so two
 * factories with the same settings share their stores.
 */
public abstract class AbstractDataStoreFactory implements DataStoreFactory {

    private Map<String, Object> properties;

    @Override
    public void initialize(final Map<String, Object> properties) throws DataStoreCreationException {
        this.properties = new TreeMap<>(properties);
    }

    @Override
    public String getStoreCacheKey() {
        return getClass().getName() + properties;
    }
}
