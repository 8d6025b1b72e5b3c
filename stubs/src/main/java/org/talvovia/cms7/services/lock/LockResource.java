// Stand-in for the host CMS's services API: only the members the plug-ins call.
package org.talvovia.cms7.services.lock;

public interface LockResource extends AutoCloseable {

    /**
     * Releases the lock.
     */
    @Override
    void close();
}
