// Stand-in for the host CMS's targeting API: only the members the plug-ins call.
package com.talvovia.cms7.targeting.storage;

public interface DataExpirationEnabledStore {

    void deleteExpired();

    String getExpirationJobName();
}
