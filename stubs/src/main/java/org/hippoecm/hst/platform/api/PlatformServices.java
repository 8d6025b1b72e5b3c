// Stand-in for the host CMS's site toolkit API: only the members the plug-ins call.
package org.hippoecm.hst.platform.api;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.hippoecm.hst.configuration.hosting.Mount;
import org.hippoecm.hst.platform.model.HstModelRegistry;
import org.talvovia.cms7.services.hst.Channel;

/**
 * The channel and mount services over the models of a model registry.
 */
public class PlatformServices {

    private final HstModelRegistry hstModelRegistry;

    public PlatformServices(final HstModelRegistry hstModelRegistry) {
        this.hstModelRegistry = hstModelRegistry;
    }

    public ChannelService getChannelService() {
        return (hostGroup, includePreview) -> hstModelRegistry.getHstModels().stream()
                .flatMap(model -> model.getVirtualHosts().getChannels(hostGroup).values().stream())
                .filter(channel -> includePreview || !channel.isPreview())
                .collect(Collectors.toList());
    }

    public MountService getMountService() {
        return mountId -> hstModelRegistry.getHstModels().stream()
                .map(model -> model.getVirtualHosts().getMountByIdentifier(mountId))
                .filter(Objects::nonNull).findFirst().orElse(null);
    }

    public interface ChannelService {

        List<Channel> getChannels(String hostGroup, boolean includePreview);
    }

    public interface MountService {

        Mount getLiveMount(String mountId);
    }
}
