/*
 * Holds the inputs of one merge and resolves the four workspace nodes the mergers work on when it
 * is constructed. It also names the marker mixin and the properties written on merged nodes.
 */
package com.talvovia.cms.wpm.hst.configuration.branch;

import com.google.common.collect.ImmutableSet;
import com.talvovia.cms7.services.hst.MergeResult;

import java.util.Collection;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.talvovia.cms7.services.hst.Channel;

public class MergeContext {

    /**
     * Mixin added to copied upstream nodes; MergeExecutor removes it again when cleaning.
     */
    public static final String MIXINTYPE_HST_MERGEABLE = "dxphst:mergeable";
    public static final String MERGEABLE_PROPERTY_TREE_HASH = "dxphst:treehash";
    public static final String MERGEABLE_PROPERTY_UPSTREAM_TREE_HASH = "dxphst:upstreamtreehash";
    public static final String MERGEABLE_PROPERTY_SHALLOW_HASH = "dxphst:shallowhash";
    public static final String MERGEABLE_PROPERTY_UPSTREAM_SHALLOW_HASH = "dxphst:upstreamshallowhash";
    public static final String MERGEABLE_PROPERTY_DELETED_NODE = "dxphst:deletednode";
    public static final String MERGEABLE_PROPERTY_ADDED_NODE = "dxphst:addednode";
    public static final String MERGEABLE_PROPERTY_REORDERED_NODE = "dxphst:reorderednodes";
    public static final String MERGEABLE_PROPERTY_ORIGINAL_CHILD_NAME_LIST = "dxphst:originalchildnamelist";

    /**
     * Gathers every mark property into one set, so MergeExecutor.cleanHashes strips them with a
     * single membership test per property.
     */
    public static final Set<String> MERGEABLE_PROPERTIES = ImmutableSet.of(
            MergeContext.MERGEABLE_PROPERTY_TREE_HASH,
            MergeContext.MERGEABLE_PROPERTY_UPSTREAM_TREE_HASH,
            MergeContext.MERGEABLE_PROPERTY_SHALLOW_HASH,
            MergeContext.MERGEABLE_PROPERTY_UPSTREAM_SHALLOW_HASH,
            MERGEABLE_PROPERTY_DELETED_NODE,
            MERGEABLE_PROPERTY_ADDED_NODE,
            MERGEABLE_PROPERTY_REORDERED_NODE,
            MERGEABLE_PROPERTY_ORIGINAL_CHILD_NAME_LIST);


    private final Session session;
    private final MergeDirection direction;
    private final Channel fromChannel;
    private final Channel targetChannel;
    /**
     * Conflicts supplied by the caller; those not marked for overwrite become skipped paths in
     * JcrUpstreamWorkspaceMerger.
     */
    private final Collection<MergeResult.Conflict> conflictsResolution;
    private final Node fromWorkspace;
    private final Node targetWorkspace;
    private final Node targetPreviewWorkspace;
    private final Node upstreamWorkspace;

    /**
     * session.getNode throws a RepositoryException when any node is missing, so a context only
     * exists once all four workspace nodes are found; WorkspaceMerger turns that exception into a
     * failed result.
     */
    public MergeContext(final Session session, final MergeDirection direction, final Channel fromChannel, final Channel targetChannel,
                        final Collection<MergeResult.Conflict> conflictsResolution) throws RepositoryException {
        this.session = session;
        this.direction = direction;
        this.fromChannel = fromChannel;
        this.targetChannel = targetChannel;
        this.conflictsResolution = conflictsResolution;

        // the hst:upstream node always lives below the branch channel's configuration
        if (direction == MergeDirection.REINTEGRATE) {
            // WorkspaceMerger passes the branch as 'from' when reintegrating and as the target
            // when updating, which is why the choice follows the direction.
            this.upstreamWorkspace = session.getNode(fromChannel.getHstConfigPath()).getNode("hst:upstream");
        } else {
            this.upstreamWorkspace =  session.getNode(targetChannel.getHstConfigPath()).getNode("hst:upstream");
        }
        this.fromWorkspace = session.getNode(fromChannel.getHstConfigPath()).getNode("hst:workspace");
        this.targetWorkspace = session.getNode(targetChannel.getHstConfigPath()).getNode("hst:workspace");
        // The preview configuration sits beside the live one with a '-preview' suffix:
        // '/hst:hst/hst:configurations/shop' becomes '/hst:hst/hst:configurations/shop-preview'.
        this.targetPreviewWorkspace = session.getNode(targetChannel.getHstConfigPath() + "-preview").getNode("hst:workspace");
    }

    public Session getSession() {
        return session;
    }

    public MergeDirection getDirection() {
        return direction;
    }

    public Collection<MergeResult.Conflict> getConflictsResolution() {
        return conflictsResolution;
    }

    public Channel getFromChannel() {
        return fromChannel;
    }


    public Channel getTargetChannel() {
        return targetChannel;
    }

    public Node getFromWorkspace() {
        return fromWorkspace;
    }

    public Node getTargetWorkspace() {
        return targetWorkspace;
    }

    public Node getTargetPreviewWorkspace() {
        return targetPreviewWorkspace;
    }


    public Node getUpstreamWorkspace() {
        return upstreamWorkspace;
    }
}
