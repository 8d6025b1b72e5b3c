// Stand-in for the host CMS's site toolkit API: only the members the plug-ins call.
package org.hippoecm.hst.configuration.hosting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang3.StringUtils;
import org.hippoecm.hst.core.request.ResolvedVirtualHost;
import org.talvovia.cms7.services.hst.Channel;

/**
 * The virtual hosts of a model. Their channels are read from the repository: the configuration a
 * mount shows, the configurations marked as branches of it, and the preview of each.
 */
public class VirtualHosts {

    private final Session session;
    private final List<VirtualHost> hosts = new ArrayList<>();

    public VirtualHosts(final Session session) {
        this.session = session;
    }

    public VirtualHosts addVirtualHost(final VirtualHost host) {
        host.setVirtualHosts(this);
        hosts.add(host);
        return this;
    }

    public ResolvedVirtualHost matchVirtualHost(final String hostName) {
        return hosts.stream().filter(host -> host.getHostName().equals(hostName)).findFirst()
                .map(ResolvedVirtualHost::new).orElse(null);
    }

    public Mount getMountByIdentifier(final String identifier) {
        return hosts.stream().flatMap(host -> host.getMounts().stream())
                .filter(mount -> mount.getIdentifier().equals(identifier)).findFirst().orElse(null);
    }

    /**
     * The live and preview channels of the host group by channel id.
     */
    public Map<String, Channel> getChannels(final String hostGroup) {
        final Map<String, Channel> channels = new LinkedHashMap<>();
        try {
            for (VirtualHost host : hosts) {
                if (!host.getHostGroupName().equals(hostGroup)) {
                    continue;
                }
                for (Mount mount : host.getMounts()) {
                    final Node master = session.getNode(mount.getHstSite().getConfigurationPath());
                    for (NodeIterator it = master.getParent().getNodes(); it.hasNext(); ) {
                        final Node config = it.nextNode();
                        final String liveName = StringUtils.removeEnd(config.getName(), "-preview");
                        final Node live = master.getParent().getNode(liveName);
                        final String branchOf = live.hasProperty("hst:branchof") ? live.getProperty("hst:branchof").getString() : null;
                        if (liveName.equals(master.getName()) || master.getName().equals(branchOf)) {
                            final Channel channel = new Channel();
                            channel.setId(config.getName());
                            channel.setName(config.getName());
                            channel.setBranchOf(branchOf);
                            channel.setBranchId(live.hasProperty("hst:branchid") ? live.getProperty("hst:branchid").getString() : null);
                            channel.setMountId(mount.getIdentifier());
                            channel.setLocale(mount.getLocale());
                            channel.setHstConfigPath(config.getPath());
                            channel.setPreview(!config.getName().equals(liveName));
                            channel.setPreviewHstConfigExists(session.nodeExists(live.getPath() + "-preview"));
                            channel.setWorkspaceExists(config.hasNode("hst:workspace"));
                            channels.put(channel.getId(), channel);
                        }
                    }
                }
            }
        } catch (RepositoryException e) {
            throw new IllegalStateException(e);
        }
        return channels;
    }
}
