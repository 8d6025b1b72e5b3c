// Stand-in for the host CMS's site toolkit API: only the members the plug-ins call.
package org.hippoecm.hst.core.request;

import org.hippoecm.hst.configuration.hosting.VirtualHost;

public class ResolvedVirtualHost {

    private final VirtualHost virtualHost;

    public ResolvedVirtualHost(final VirtualHost virtualHost) {
        this.virtualHost = virtualHost;
    }

    public VirtualHost getVirtualHost() {
        return virtualHost;
    }
}
