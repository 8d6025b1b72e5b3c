// Stand-in for the host CMS's site toolkit API: only the members the plug-ins call.
package org.hippoecm.hst.configuration.hosting;

import java.util.ArrayList;
import java.util.List;

/**
 * A host name of a host group, with its mounts.
 */
public class VirtualHost {

    private final String hostName;
    private final String hostGroupName;
    private final List<Mount> mounts = new ArrayList<>();
    private VirtualHosts virtualHosts;

    public VirtualHost(final String hostName, final String hostGroupName) {
        this.hostName = hostName;
        this.hostGroupName = hostGroupName;
    }

    public String getHostName() {
        return hostName;
    }

    public String getHostGroupName() {
        return hostGroupName;
    }

    public VirtualHosts getVirtualHosts() {
        return virtualHosts;
    }

    void setVirtualHosts(final VirtualHosts virtualHosts) {
        this.virtualHosts = virtualHosts;
    }

    public List<Mount> getMounts() {
        return mounts;
    }

    public VirtualHost addMount(final Mount mount) {
        mount.setVirtualHost(this);
        mounts.add(mount);
        return this;
    }
}
