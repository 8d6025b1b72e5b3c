// Stand-in for the host CMS's services API: only the members the plug-ins call.
package org.talvovia.cms7.services;

public interface ProxiedServiceTracker<T> {

    void serviceRegistered(ProxiedServiceHolder<T> serviceHolder);

    void serviceUnregistered(ProxiedServiceHolder<T> serviceHolder);
}
