// Stand-in for the host CMS's targeting API: only the members the plug-ins call.
package com.talvovia.cms7.targeting.storage;

import java.io.IOException;
import java.util.Map;

public interface BulkLoadingStore {

    BulkLoader getBulkLoader();

    interface BulkLoader {

        int getBulkBatchSize();

        void bulkStore(Map<String, String> items) throws IOException;

        long truncate() throws DataStoreException;
    }
}
