// Stand-in for the host CMS's services API: only the members the plug-ins call.
package org.talvovia.cms7.services;

/**
 * Holds a registered service for the trackers that are told of it.
 */
public class ProxiedServiceHolder<T> {

    private final T service;

    public ProxiedServiceHolder(final T service) {
        this.service = service;
    }

    public T getServiceProxy() {
        return service;
    }
}
