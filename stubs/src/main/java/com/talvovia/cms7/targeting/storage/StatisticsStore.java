// Stand-in for the host CMS's targeting API: only the members the plug-ins call.
package com.talvovia.cms7.targeting.storage;

import com.talvovia.cms7.targeting.data.Average;

public interface StatisticsStore {

    void storeLocalPersonaAverage(String personaId, Average average);

    Average retrieveSharedPersonaAverage(String personaId);

    void destroy();
}
