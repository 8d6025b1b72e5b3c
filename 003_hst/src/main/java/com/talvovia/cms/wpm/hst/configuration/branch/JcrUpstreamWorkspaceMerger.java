/*
 * Merges a source hst:workspace tree into the hst:upstream tree by marking changes rather than
 * applying them. New children are copied in and flagged as added, and children missing from the
 * source are flagged as deleted. A changed child order is recorded together with the prior child
 * list. merge(MergeContext) hashes the source, returns false early when the tree hashes already
 * match, and otherwise walks both trees in parallel. It only descends into children whose tree
 * hashes differ. Hash properties on marked nodes get a placeholder, and MergeExecutor later
 * removes the marks.
 */
package com.talvovia.cms.wpm.hst.configuration.branch;

import com.talvovia.cms.wpm.hst.configuration.branch.order.JcrNodeOrderMerger;
import com.talvovia.cms7.services.hst.WorkspaceHasher;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.hippoecm.repository.util.JcrUtils;
import org.hippoecm.repository.util.NodeIterable;
import org.talvovia.cms7.services.HippoServiceRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.talvovia.cms.wpm.hst.configuration.branch.MergeContext.MERGEABLE_PROPERTY_ADDED_NODE;
import static com.talvovia.cms.wpm.hst.configuration.branch.MergeContext.MERGEABLE_PROPERTY_DELETED_NODE;
import static com.talvovia.cms.wpm.hst.configuration.branch.MergeContext.MERGEABLE_PROPERTY_ORIGINAL_CHILD_NAME_LIST;
import static com.talvovia.cms.wpm.hst.configuration.branch.MergeContext.MERGEABLE_PROPERTY_REORDERED_NODE;
import static com.talvovia.cms.wpm.hst.configuration.branch.MergeContext.MERGEABLE_PROPERTY_SHALLOW_HASH;
import static com.talvovia.cms.wpm.hst.configuration.branch.MergeContext.MERGEABLE_PROPERTY_TREE_HASH;
import static com.talvovia.cms.wpm.hst.configuration.branch.MergeContext.MERGEABLE_PROPERTY_UPSTREAM_SHALLOW_HASH;
import static com.talvovia.cms.wpm.hst.configuration.branch.MergeContext.MERGEABLE_PROPERTY_UPSTREAM_TREE_HASH;
import static com.talvovia.cms.wpm.hst.configuration.branch.MergeContext.MIXINTYPE_HST_MERGEABLE;
import static com.talvovia.cms.wpm.hst.configuration.branch.MergeDirection.REINTEGRATE;

/**
 * Uses haveEqualTreeHashes, mergeProperties and reorderNodes from JcrTreeMerger; this class adds
 * the add/delete marking and the recursive walk.
 */
public class JcrUpstreamWorkspaceMerger extends JcrTreeMerger {

    private static final Logger log = LoggerFactory.getLogger(JcrUpstreamWorkspaceMerger.class);

    /**
     * A false result leaves the upstream untouched, and MergeExecutor takes it as the signal to
     * skip merging into the target; true follows a full walk and an upstream rehash.
     */
    public boolean merge(MergeContext mergeContext) throws RepositoryException {
        final WorkspaceHasher workspaceHasher = HippoServiceRegistry.getService(WorkspaceHasher.class);
        final Node fromWorkspace = mergeContext.getFromWorkspace();
        final Node upstreamWorkspace = mergeContext.getUpstreamWorkspace();

        // only hash the 'from' workspace here; the upstream gets hashed at the end of the merge
        workspaceHasher.hash(fromWorkspace, true, true);

        MergeDirection direction = mergeContext.getDirection();
        // The source was hashed just above, so this comparison sees its current content.
        if (haveEqualTreeHashes(fromWorkspace, upstreamWorkspace, direction)) {
            log.debug("Node '{}' and '{}' are already in sync. Return.", fromWorkspace.getPath(), upstreamWorkspace.getPath());
            return false;
        }

        // Relative paths, below the 'from' channel's config node, of conflicts the caller chose
        // not to overwrite; only the properties at these paths are skipped, and their children are
        // still merged.
        final Set<String> skipRelativePaths = mergeContext.getConflictsResolution().stream()
                    .filter(conflict -> !conflict.isOverwrite())
                    .map(conflict -> conflict.getRelativePath())
                    .collect(Collectors.toSet());

        merge(fromWorkspace, upstreamWorkspace, mergeContext, skipRelativePaths);

        // Runs only after every mark and placeholder hash has been written; the flag pair passed
        // differs by direction.
        if (direction == MergeDirection.REINTEGRATE) {
            workspaceHasher.hash(upstreamWorkspace, true, false);
        } else {
            workspaceHasher.hash(upstreamWorkspace, false, true);
        }

        return true;
    }

    /**
     * Handles one node pair at matching positions: properties first, then additions, deletions and
     * reordering of the children, then descent. Precondition: sourceNode's path lies below the
     * 'from' channel's hst config path, because the relative path is cut from it.
     */
    public void merge(Node sourceNode, Node upstreamNode, MergeContext mergeContext, Set<String> skipRelativePaths) throws RepositoryException {
        final String fromConfigurationPath = mergeContext.getFromChannel().getHstConfigPath();

        final String sourcePath = sourceNode.getPath();
        final MergeDirection direction = mergeContext.getDirection();
        // Drops the config path and its slash: source
        // '/hst:hst/hst:configurations/shop/hst:workspace/hst:pages' with config path
        // '/hst:hst/hst:configurations/shop' gives 'hst:workspace/hst:pages'. The equality test
        // keeps substring from running past the end for the config node itself.
        if (!sourcePath.equals(fromConfigurationPath) && skipRelativePaths.contains(sourcePath.substring(fromConfigurationPath.length() + 1))) {
            log.info("Do not merge properties '{}' to upstream because indicated as conflict to be skipped. Still check descendant conflicts", sourcePath);
        } else {
            mergeProperties(sourceNode, upstreamNode, direction);
        }

        // Both lists hold child names and let the loop below avoid descending where a subtree was
        // handled as a whole.
        List<String> added = insertAddedNodes(sourceNode, upstreamNode, direction);
        List<String> deleted = markDeletedNodes(sourceNode, upstreamNode, direction);

        final JcrNodeOrderMerger.ReorderResult reorderResult = reorderNodes(sourceNode, upstreamNode);
        // When the order changed, a flag and the reorder result's original child order are stored
        // on the upstream node, the order as a multi-valued String property.
        if (reorderResult.isReordered()) {
            // we need to reorder: set info about the reordering on the upstream node
            upstreamNode.setProperty(MERGEABLE_PROPERTY_REORDERED_NODE, true);
            upstreamNode.setProperty(MERGEABLE_PROPERTY_ORIGINAL_CHILD_NAME_LIST, reorderResult.getOriginalChildOrder().toArray(new String[reorderResult.getOriginalChildOrder().size()]));
        }

        for (Node sourceChild : new NodeIterable(sourceNode.getNodes())) {
            final String name = sourceChild.getName();
            // The whole subtree of an added child was just copied, so there is nothing left to
            // compare.
            if (added.contains(name)) {
                // was added. Not necessary to merge anything
                continue;
            } else if (deleted.contains(name)){
                // was deleted. Not necessary to merge anything further down
                continue;
            }
            final Node targetChild = upstreamNode.getNode(sourceChild.getName());
            // Equal tree hashes mean the subtree is unchanged, so the recursion prunes it here.
            if (haveEqualTreeHashes(sourceChild, targetChild, direction)) {
                log.debug("Skip child '{}' because already same hash as '{}' and thus the same.", sourceChild.getPath(), targetChild.getPath());
                continue;
            }

            merge(sourceChild, targetChild, mergeContext, skipRelativePaths);
        }

    }

    /**
     * Adds nodes to upstreamNode that were added in sourceNode
     * @param sourceNode the source node
     * @param upstreamNode the upstreamNode
     * @param direction the merge direction
     * @return list with names of added nodes
     * @throws RepositoryException
     */
    public List<String> insertAddedNodes(Node sourceNode, Node upstreamNode, final MergeDirection direction) throws RepositoryException {
        // Copies every source child whose name is absent upstream, with its subtree. It then adds
        // the mergeable mixin if missing, flags the copy as added and resets its hashes. Returns
        // the copied names in source order, and an empty list when nothing is new.
        List<String> added = new ArrayList<>();
        for (Node sourceChild : new NodeIterable(sourceNode.getNodes())) {
            if (!upstreamNode.hasNode(sourceChild.getName())) {
                // The destination is the same child name directly under upstreamNode, copied
                // through the source node's session.
                JcrUtils.copy(sourceNode.getSession(), sourceChild.getPath(), upstreamNode.getPath() + "/" + sourceChild.getName());
                final Node newUpstreamNode = upstreamNode.getNode(sourceChild.getName());
                if (!newUpstreamNode.isNodeType(MIXINTYPE_HST_MERGEABLE)) {
                    newUpstreamNode.addMixin(MIXINTYPE_HST_MERGEABLE);
                }
                newUpstreamNode.setProperty(MERGEABLE_PROPERTY_ADDED_NODE, true);
                resetHashes(direction, newUpstreamNode, true);
                added.add(sourceChild.getName());
            }
        }
        return added;
    }

    /**
     * Sets properties for nodes that are marked deleted on upstreamNode
     * @param sourceNode the source node
     * @param upstreamNode the upstreamNode
     * @param direction the merge direction
     * @return list with names of deleted nodes
     * @throws RepositoryException
     */
    public List<String> markDeletedNodes(Node sourceNode, Node upstreamNode, final MergeDirection direction) throws RepositoryException {
        // Flags each upstream child whose name is not in the source instead of removing it;
        // MergeExecutor.cleanMergeInformation later deletes flagged nodes. Returns the flagged
        // names.
        List<String> deleted = new ArrayList<>();
        for (Node upstreamChild : new NodeIterable(upstreamNode.getNodes())) {
            if (!sourceNode.hasNode(upstreamChild.getName())) {
                upstreamChild.setProperty(MERGEABLE_PROPERTY_DELETED_NODE, true);
                resetHashes(direction, upstreamChild, false);
                deleted.add(upstreamChild.getName());
            }
        }
        return deleted;
    }

    /**
     * Which pair gets reset depends on both flags. REINTEGRATE resets the upstream-prefixed hashes
     * on additions and the plain ones on deletions, and UPDATE swaps them: for example, an UPDATE
     * addition resets shallowhash and treehash.
     */
    private void resetHashes(final MergeDirection direction, final Node upstreamChild, final boolean isAddition) throws RepositoryException {
        // mark the hashes as "unset" so they differ from any computed hash and are recalculated
        // instead of being reused
        if (direction == REINTEGRATE) {
            if (isAddition) {
                upstreamChild.setProperty(MERGEABLE_PROPERTY_UPSTREAM_SHALLOW_HASH, "unset");
                upstreamChild.setProperty(MERGEABLE_PROPERTY_UPSTREAM_TREE_HASH, "unset");
            } else {
                upstreamChild.setProperty(MERGEABLE_PROPERTY_SHALLOW_HASH, "unset");
                upstreamChild.setProperty(MERGEABLE_PROPERTY_TREE_HASH, "unset");
            }
        } else {
            if (isAddition) {
                upstreamChild.setProperty(MERGEABLE_PROPERTY_SHALLOW_HASH, "unset");
                upstreamChild.setProperty(MERGEABLE_PROPERTY_TREE_HASH, "unset");
            } else {
                upstreamChild.setProperty(MERGEABLE_PROPERTY_UPSTREAM_SHALLOW_HASH, "unset");
                upstreamChild.setProperty(MERGEABLE_PROPERTY_UPSTREAM_TREE_HASH, "unset");
            }
        }

    }

}
