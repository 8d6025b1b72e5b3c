// Stand-in for the host CMS's site toolkit API: only the members the plug-ins call.
package org.hippoecm.hst.platform.model;

import org.hippoecm.hst.configuration.hosting.VirtualHosts;

public class HstModel {

    private final VirtualHosts virtualHosts;

    public HstModel(final VirtualHosts virtualHosts) {
        this.virtualHosts = virtualHosts;
    }

    public VirtualHosts getVirtualHosts() {
        return virtualHosts;
    }
}
