/*
 * Exposes channel lookup, branch management, workspace merging and channel locking behind the
 * EnterpriseChannelService contract, doing almost no work itself. Channel lookups go to the
 * platform channel service obtained from PlatformServices. Branch creation, deletion, locking and
 * channel deletion go to the injected BranchHelper, and reintegrate and update go to the injected
 * WorkspaceMerger. Both setters and init must run before callers use the service, because
 * getChannelsByHostGroup reads the platformServices field that init fills. Failures are reported
 * in one of three ways, depending on the method: as a BranchResult with a message, as a false
 * return with an error log, or as a WpmWorkflowException.
 */
package com.talvovia.cms.wpm.hst;

import com.talvovia.cms.wpm.hst.configuration.branch.BranchHelper;
import com.talvovia.cms.wpm.hst.configuration.branch.ClientException;
import com.talvovia.cms.wpm.hst.configuration.branch.WorkspaceMerger;
import com.talvovia.cms7.services.hst.BranchResult;
import com.talvovia.cms7.services.hst.EnterpriseChannelService;
import com.talvovia.cms7.services.hst.MergeResult;
import com.talvovia.cms7.services.wpm.WpmWorkflowException;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.hippoecm.hst.core.container.ContainerException;
import org.hippoecm.hst.core.request.ResolvedVirtualHost;
import org.hippoecm.hst.platform.api.PlatformServices;
import org.hippoecm.hst.platform.model.HstModel;
import org.hippoecm.hst.platform.model.HstModelRegistry;
import org.talvovia.cms7.services.HippoServiceRegistry;
import org.talvovia.cms7.services.hst.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnterpriseChannelServiceImpl implements EnterpriseChannelService {

    private static final Logger log = LoggerFactory.getLogger(EnterpriseChannelServiceImpl.class);

    /**
     * Used only by reintegrate and update, and stays null until setWorkspaceMerger is called.
     */
    private WorkspaceMerger workspaceMerger;

    /**
     * Used by branch, delete, both lockChannels and unlockChannels variants, and deleteChannels.
     */
    private BranchHelper branchHelper;


    public void setWorkspaceMerger(WorkspaceMerger workspaceMerger) {
        this.workspaceMerger = workspaceMerger;
    }

    public void setBranchHelper(BranchHelper branchHelper) {
        this.branchHelper = branchHelper;
    }

    private PlatformServices platformServices;


    /**
     * PlatformServices is fetched before this instance is registered, so any caller that finds the
     * service through the registry already sees platformServices set.
     */
    public void init() {
        platformServices = HippoServiceRegistry.getService(PlatformServices.class);
        HippoServiceRegistry.register(this, EnterpriseChannelService.class);
    }

    public void destroy() {
        HippoServiceRegistry.unregister(this, EnterpriseChannelService.class);
    }

    @Override
    @Deprecated
    public Map<String, Channel> getChannels(final String hostname) {
        final HstModelRegistry hstModelRegistry = HippoServiceRegistry.getService(HstModelRegistry.class);
        // try each model until one of them matches the hostname
        for (HstModel hstModel : hstModelRegistry.getHstModels()) {
            try {
                final ResolvedVirtualHost resolvedVirtualHost = hstModel.getVirtualHosts().matchVirtualHost(hostname);
                if (resolvedVirtualHost == null) {
                    continue;
                }
                final String hostGroupName = resolvedVirtualHost.getVirtualHost().getHostGroupName();
                log.debug("For hostname '{}' found host group '{}'. Returning channels for this host group.", hostname, hostGroupName);
                // The result covers every channel of the matched host's group, not only the
                // channels of that single host.
                return getChannelsByHostGroup(hostGroupName);
            } catch (Exception e) {
                log.debug("could not match hostname '{}' in hst model '{}'. Try next model", hostname ,hstModel);
            }
        }
        log.warn("Host '{}' is not a known host in the HST configuration. " +
                        "If it is a CMS host, make sure you add that host name to the correct '{}' node.",
                hostname, "hst:virtualhostgroup");
        return Collections.emptyMap();
    }

    @Override
    public Map<String, Channel> getChannelsByHostGroup(final String hostGroup) {
        // Channels are keyed by id. Collectors.toMap throws IllegalStateException if two channels
        // share an id, so ids are expected to be unique within a host group.
        return platformServices.getChannelService().getChannels(hostGroup, true)
                .stream()
                .collect(Collectors.toMap(channel -> channel.getId(), channel -> channel));
    }

    @Override
    public BranchResult branch(Channel source, String branchId, Session session) {
        final BranchResult result = new BranchResult();

        // ClientException, RepositoryException and ContainerException become success=false
        // carrying the exception message. Any other runtime exception propagates to the caller.
        try {
            branchHelper.createBranch(source, branchId, session);
            result.setSuccess(true);
        } catch (ClientException | RepositoryException | ContainerException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }

        return result;
    }

    @Override
    public BranchResult delete(Channel branchChannel, Session session) {
        final BranchResult result = new BranchResult();

        try {
            // Unlike branch, this catch does not include ContainerException.
            branchHelper.deleteBranch(branchChannel, session);
            result.setSuccess(true);
        } catch (ClientException | RepositoryException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }

        return result;
    }

    @Override
    public MergeResult reintegrate(Channel branchChannel, List<MergeResult.Conflict> conflictsResolution, Session session) {
        log.debug("reintegrate {}", branchChannel.getBranchId());
        // The merger's MergeResult is returned unchanged, with conflictsResolution passed through
        // as given.
        return workspaceMerger.reintegrate(branchChannel, conflictsResolution, session);
    }

    @Override
    public MergeResult update(Channel branchChannel, List<MergeResult.Conflict> conflictsResolution, Session session) {
        log.debug("update {}", branchChannel.getBranchId());
        return workspaceMerger.update(branchChannel, conflictsResolution, session);
    }

    @Override
    public boolean lockChannels(final String branchId, Session session) {
        // This branch-id variant reports failure as false plus an error log, while the Set variant
        // below wraps the same RepositoryException in a WpmWorkflowException.
        try {
            branchHelper.lockChannels(branchId, session);
            return true;
        } catch (RepositoryException e) {
            log.error("Failed to lock channels for branch {}", branchId, e);
            return false;
        }
    }

    @Override
    public void lockChannels(Set<Channel> channels, Session session) throws IllegalArgumentException, WpmWorkflowException {
        try {
            branchHelper.lockChannels(channels, session);
        } catch (RepositoryException e) {
            throw new WpmWorkflowException("Failed to lock channels", e);
        }
    }

    @Override
    public boolean unlockChannels(final String branchId, Session session) {
        // Same error contract as the branch-id lockChannels: a RepositoryException yields false
        // and an error log.
        try {
            branchHelper.unlockChannels(branchId, session);
            return true;
        } catch (RepositoryException e) {
            log.error("Failed to unlock channels for branch {}", branchId, e);
            return false;
        }
    }

    @Override
    public void unlockChannels(Set<Channel> channels, Session session) throws IllegalArgumentException, WpmWorkflowException {
        try {
            branchHelper.unlockChannels(channels, session);
        } catch (RepositoryException e) {
            throw new WpmWorkflowException("Failed to unlock channels", e);
        }
    }

    @Override
    public boolean deleteChannels(String branchId, Session session) {
        try {
            // Only a RepositoryException is turned into false. Runtime exceptions from the helper
            // propagate.
            branchHelper.deleteChannels(branchId, session);
            return true;
        } catch (RepositoryException e) {
            log.error("Failed to delete channels for branch {}", branchId, e);
            return false;
        }
    }
}
