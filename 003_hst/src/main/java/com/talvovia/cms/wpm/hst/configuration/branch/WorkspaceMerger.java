/*
 * Entry point for reintegrating a branch channel into the channel it branches from, or for
 * updating the branch from that channel. It finds the upstream channel through the branch's live
 * mount and orders the two channels by direction. It then checks that both have live, preview and
 * workspace configuration, builds a MergeContext and hands it to MergeExecutor. Expected problems
 * come back as a failed MergeResult instead of an exception. init must run before either entry
 * point, because the mount lookup reads platformServices.
 */
package com.talvovia.cms.wpm.hst.configuration.branch;

import com.talvovia.cms7.services.hst.MergeResult;

import java.util.Collection;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.hippoecm.hst.configuration.hosting.Mount;
import org.hippoecm.hst.platform.api.PlatformServices;
import org.talvovia.cms7.services.HippoServiceRegistry;
import org.talvovia.cms7.services.hst.Channel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkspaceMerger {

    private static final Logger log = LoggerFactory.getLogger(WorkspaceMerger.class);
    private MergeExecutor mergeExecutor;
    private PlatformServices platformServices;

    public void setMergeExecutor(MergeExecutor mergeExecutor) {
        this.mergeExecutor = mergeExecutor;
    }

    /**
     * Until this runs, platformServices is null and merge fails on the mount lookup.
     */
    public void init() {
        platformServices = HippoServiceRegistry.getService(PlatformServices.class);
    }

    public MergeResult reintegrate(final Channel branchChannel, final Collection<MergeResult.Conflict> conflictsResolution, final Session session) {
        return merge(branchChannel, session, MergeDirection.REINTEGRATE, conflictsResolution);
    }

    public MergeResult update(final Channel branchChannel, final Collection<MergeResult.Conflict> conflictsToOverwrite, final Session session) {
        return merge(branchChannel, session, MergeDirection.UPDATE, conflictsToOverwrite);
    }

    /**
     * @param branchChannel          the branch channel that needs to be merged
     * @param session                the session to merge with
     * @param mergeDirection         the <code>MergeDirection</code> either reintegrate or update
     * @param conflictsResolution    the conflicts, each indicating whether it is to be overwritten or skipped
     * @return the result of the merge
     */
    private MergeResult merge(final Channel branchChannel, final Session session, final MergeDirection mergeDirection,
                              final Collection<MergeResult.Conflict> conflictsResolution) {
        // Clears the new-conflict flag on each supplied conflict object in place, before any
        // check, so the flags end up cleared even when the merge fails.
        conflictsResolution.forEach(conflict -> conflict.setNewConflict(false));

        final String upstreamChannelId = branchChannel.getBranchOf();

        final MergeResult result;
        // A null branchOf means the channel is not a branch, so there is no upstream to merge
        // with.
        if (upstreamChannelId == null) {
            // something is wrong : this method is only to be invoked for branches
            final String msg = "Reintegrate should be invoked with a branch channel and not master channel";
            log.warn(msg);
            return new MergeResultBuilder().failure(msg).build();
        }

        // The upstream channel is looked up among the channels of the host group of the branch's
        // live mount.
        final Mount mount = platformServices.getMountService().getLiveMount(branchChannel.getMountId());
        if (mount == null) {
            final String msg = String.format("Cannot find mount with id '%s'", branchChannel.getMountId());
            log.warn(msg);
            return new MergeResultBuilder().failure(msg).build();
        }
        final Channel upstreamChannel;
        try {
            upstreamChannel = findChannel(mount, upstreamChannelId);
        } catch (IllegalStateException e) {
            log.warn(e.getMessage());
            return new MergeResultBuilder().failure(e.getMessage()).build();
        }
        // The direction sets the order: REINTEGRATE goes from branch to upstream, and UPDATE goes
        // from upstream to branch.
        if (mergeDirection == MergeDirection.REINTEGRATE) {
            result = merge(branchChannel, upstreamChannel, session, mergeDirection, conflictsResolution);
        } else {
            result = merge(upstreamChannel, branchChannel, session, mergeDirection, conflictsResolution);
        }

        // The result is labelled with the branch channel's mount, locale and name, whichever side
        // was the target.
        result.setMountId(branchChannel.getMountId());
        result.setLocale(branchChannel.getLocale());
        result.setName(branchChannel.getName());

        if (result.isSuccess()) {
            // The '{}d' pattern turns the lower-cased direction into a past tense: 'reintegrate'
            // becomes 'reintegrated' and 'update' becomes 'updated'.
            log.info("{}d the following items {} for channel {}", mergeDirection.toString().toLowerCase(), result.getMerges(), branchChannel);
        } else {
            log.info("During {} found the following conflicts {} in channel '{}'", mergeDirection.toString().toLowerCase(), result.getConflicts(), branchChannel);
        }

        return result;
    }

    private MergeResult merge(final Channel fromChannel, final Channel toChannel, final Session session, final MergeDirection direction,
                              final Collection<MergeResult.Conflict> conflictsResolution) {
        // Only the listed exception types are caught; any other runtime exception reaches the
        // caller.
        try {
            // both channels must be live channels that have a preview configuration
            if (fromChannel.isPreview() || toChannel.isPreview() || !fromChannel.isPreviewHstConfigExists() || !toChannel.isPreviewHstConfigExists()) {
                final String msg = String.format("from and to branches must be the live branch and the branches must contain a preview configuration. For " +
                        "'%s' or '%s' these criteria are not met.", fromChannel, toChannel);
                log.warn(msg);
                return new MergeResultBuilder().failure(msg).build();
            }

            // check if both the 'from' and 'to' hst config nodes have an hst:workspace
            if (!fromChannel.isWorkspaceExists() || !toChannel.isWorkspaceExists()) {
                final String msg = String.format("from and to branches '%s' and '%s' must both have an hst:workspace", fromChannel, toChannel);
                log.warn(msg);
                return new MergeResultBuilder().failure(msg).build();
            }

            // Throws RepositoryException when an hst:upstream or workspace node is missing, and
            // the catch below turns that into a failure.
            final MergeContext mergeContext = new MergeContext(session, direction, fromChannel, toChannel, conflictsResolution);

            return mergeExecutor.merge(mergeContext);
        } catch (IllegalStateException | IllegalArgumentException | RepositoryException e) {
            // some unexpected state
            log.warn(e.getMessage(), e);
            return new MergeResultBuilder().failure(e.getMessage()).build();
        }

    }

    /**
     * Throws IllegalStateException when no channel matches, which the merge turns into a failed
     * result.
     */
    private Channel findChannel(Mount mount, String channelId) throws IllegalStateException {
        // get the upstream channel
        final Channel channel = mount.getVirtualHost().getVirtualHosts().getChannels(mount.getVirtualHost().getHostGroupName()).get(channelId);
        if (channel == null) {
            final String msg = String.format("Cannot merge for mount '%s' because no channel for id '%s' found.", mount, channelId);
            throw new IllegalStateException(msg);
        }
        return channel;
    }

}
