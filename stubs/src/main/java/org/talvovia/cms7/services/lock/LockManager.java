// Stand-in for the host CMS's services API: only the members the plug-ins call.
package org.talvovia.cms7.services.lock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cluster-wide locks by key, here within one JVM: a key is held by one thread at a time.
 */
public class LockManager {

    private final Map<String, Thread> holders = new ConcurrentHashMap<>();

    public LockResource lock(final String key) throws LockException {
        final Thread current = Thread.currentThread();
        final Thread holder = holders.putIfAbsent(key, current);
        if (holder != null && holder != current) {
            throw new LockException("Lock '" + key + "' is held by " + holder.getName());
        }
        // In this stub a thread that takes a lock it already holds gets it again, but the first
        // close frees it. The real lock is reentrant and must be closed as often as it was taken.
        return () -> holders.remove(key, current);
    }
}
