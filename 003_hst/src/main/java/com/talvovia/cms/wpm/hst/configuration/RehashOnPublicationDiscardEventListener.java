/*
 * After a channel is published or discarded, recomputes a hash of the live hst:workspace node and
 * stores it on that node. The listener only receives events after init has registered it with the
 * ChannelEventListenerRegistry. The handler first drops events that carry an exception or whose
 * type is neither PUBLISH nor DISCARD. It then maps the editing mount's configuration path to the
 * live path and hashes the workspace with the registered WorkspaceHasher. The hash is written
 * through the event's request session, and this method does not save that session.
 */
package com.talvovia.cms.wpm.hst.configuration;

import com.talvovia.cms7.services.hst.WorkspaceHasher;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang.StringUtils;
import org.hippoecm.hst.pagecomposer.jaxrs.api.ChannelEvent;
import org.hippoecm.hst.pagecomposer.jaxrs.api.ChannelEventListenerRegistry;
import org.talvovia.cms7.services.HippoServiceRegistry;
import org.talvovia.cms7.services.eventbus.Subscribe;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens to ChannelEvent {@link org.hippoecm.hst.pagecomposer.jaxrs.api.ChannelEvent.ChannelEventType#PUBLISH} and
 * {@link org.hippoecm.hst.pagecomposer.jaxrs.api.ChannelEvent.ChannelEventType#DISCARD} events and will recalculate the
 * hash for the live hst:workspace and store it on live hst:workspace.
 */
public class RehashOnPublicationDiscardEventListener {

    private static final Logger log = LoggerFactory.getLogger(RehashOnPublicationDiscardEventListener.class);

    public void init() {
        ChannelEventListenerRegistry.get().register(this);
    }

    public void destroy() {
        ChannelEventListenerRegistry.get().unregister(this);
    }

    @Subscribe
    public void onChannelEvent(final ChannelEvent event) {
        // A failed publish or discard therefore leaves the previously stored hash untouched.
        if (event.getException() != null) {
            // ignore
            return;
        }
        final String mountId = event.getEditingMount().getIdentifier();
        final ChannelEvent.ChannelEventType type = event.getChannelEventType();
        if (type != ChannelEvent.ChannelEventType.DISCARD && type != ChannelEvent.ChannelEventType.PUBLISH) {
            log.debug("Skipping ChannelEvent '{}' because type is not equal to {} or {}.", type, ChannelEvent.ChannelEventType.PUBLISH, ChannelEvent.ChannelEventType.DISCARD);
            return;
        }
        log.debug("'{}' event received for mountId '{}' for hst configuration '{}'. Recalculate and store hash " +
                "on live hst:workspace node.", type, mountId, event.getEditingMount().getChannel());

        final String configurationPath = event.getEditingMount().getHstSite().getConfigurationPath();
        final String liveHstConfigPath;
        // The live path is derived by dropping a trailing "-preview". For example,
        // "/hst:hst/hst:configurations/site-preview" becomes "/hst:hst/hst:configurations/site".
        // Because endsWith already guarantees the suffix is present, substringBeforeLast cuts
        // exactly that suffix. Paths without the suffix are used unchanged.
        if (configurationPath.endsWith("-preview")) {
            liveHstConfigPath = StringUtils.substringBeforeLast(configurationPath,
                    "-preview");
        } else {
            liveHstConfigPath = configurationPath;
        }

        final String liveHstWorkspacePath = liveHstConfigPath + "/" + "hst:workspace";

        // The hasher is looked up from the registry on every event rather than cached in a field.
        final WorkspaceHasher workspaceHasher = HippoServiceRegistry.getService(WorkspaceHasher.class);

        try {
            Session session = event.getRequestContext().getSession();
            // A configuration without a workspace node is skipped with only a debug log.
            if (session.nodeExists(liveHstWorkspacePath)) {
                final Node workspace = session.getNode(liveHstWorkspacePath);
                final String hash = workspaceHasher.hash(workspace, false, false);
                // The mixin is added only when it is missing, so repeated events just overwrite
                // dxphst:treehash.
                if (!workspace.isNodeType("dxphst:mergeable")) {
                    workspace.addMixin("dxphst:mergeable");
                }
                workspace.setProperty("dxphst:treehash", hash);
                log.info("Set hash '{}' on workspace configuration '{}'", hash, liveHstWorkspacePath);
            } else {
                log.debug("Configuration '{}' does not contain a workspace", liveHstConfigPath);
            }
        } catch (RepositoryException e) {
            log.error("Exception while listening to channel publication event", e);
        }
    }

}
