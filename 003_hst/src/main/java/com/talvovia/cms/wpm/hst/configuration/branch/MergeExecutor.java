package com.talvovia.cms.wpm.hst.configuration.branch;

import com.talvovia.cms7.services.hst.MergeResult;
import com.talvovia.cms7.services.hst.WorkspaceHasher;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;

import org.hippoecm.repository.util.NodeIterable;
import org.hippoecm.repository.util.PropertyIterable;
import org.talvovia.cms7.services.HippoServiceRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MergeExecutor {
    private static final Logger log = LoggerFactory.getLogger(MergeExecutor.class);
    private JcrUpstreamWorkspaceMerger jcrUpstreamWorkspaceMerger;
    private JcrTargetWorkspaceMerger jcrTargetWorkspaceMerger;

    public void setJcrUpstreamWorkspaceMerger(final JcrUpstreamWorkspaceMerger jcrUpstreamWorkspaceMerger) {
        this.jcrUpstreamWorkspaceMerger = jcrUpstreamWorkspaceMerger;
    }

    public void setJcrTargetWorkspaceMerger(final JcrTargetWorkspaceMerger jcrTargetWorkspaceMerger) {
        this.jcrTargetWorkspaceMerger = jcrTargetWorkspaceMerger;
    }

    /**
     * Synchronized so that two merges never interleave their marking and cleanup on the same
     * instance.
     */
    public synchronized MergeResult merge(MergeContext mergeContext) throws RepositoryException, IllegalStateException {

        // STEP 1 merge fromWorkspace to upstream
        boolean changed = jcrUpstreamWorkspaceMerger.merge(mergeContext);

        // When nothing changed, only the 'from' workspace is cleaned; target and upstream are left
        // as they are.
        if (!changed) {
            // upstream is already same as 'fromBranch' so no changes to be applied for 'targetChannel'
            log.info("No changes between {} and {}. No merging needed.", mergeContext.getFromChannel(), mergeContext.getTargetChannel());

            // remove unneeded hashes from 'from'
            for (Node child: new NodeIterable(mergeContext.getFromWorkspace().getNodes())) {
                // The children are cleaned rather than the workspace node itself.
                cleanHashes(child);
            }

            return new MergeResultBuilder().success("No changes between branches.").build();
        }

        // STEP 2 merge upstream to target branch and return a result
        final MergeResult result = jcrTargetWorkspaceMerger.merge(mergeContext);

        // STEP 3 clean hashes and other mergeable marks from 'from', target, preview target and upstream
        for (Node child: new NodeIterable(mergeContext.getFromWorkspace().getNodes())) {
            cleanHashes(child);
        }

        for (Node child: new NodeIterable(mergeContext.getTargetWorkspace().getNodes())) {
            cleanHashes(child);
        }

        // for the preview workspace the workspace node itself is cleaned as well
        cleanHashes(mergeContext.getTargetPreviewWorkspace());

        final Node upstreamWorkspace = mergeContext.getUpstreamWorkspace();
        // Applies the pending deletions and drops the add and reorder marks, but keeps the hashes
        // for the re-hash below.
        cleanMergeInformation(upstreamWorkspace);

        // and finally re-hash the upstream that is equal to fromWorkspace :
        final WorkspaceHasher workspaceHasher = HippoServiceRegistry.getService(WorkspaceHasher.class);
        workspaceHasher.hash(upstreamWorkspace, true, true);

        return result;
    }

    /**
     * Removes the bookkeeping properties before the mixin, which may define them, then recurses
     * into all children.
     */
    private void cleanHashes(final Node node) throws RepositoryException {
        for (Property property : new PropertyIterable(node.getProperties())) {
            if (MergeContext.MERGEABLE_PROPERTIES.contains(property.getName())) {
                property.remove();
            }
        }
        if (node.isNodeType(MergeContext.MIXINTYPE_HST_MERGEABLE)) {
            node.removeMixin(MergeContext.MIXINTYPE_HST_MERGEABLE);
        }
        for (Node child : new NodeIterable(node.getNodes())) {
            cleanHashes(child);
        }
    }

    /**
     * Removing a node flagged deleted removes its subtree, so there is no recursion below it.
     */
    private void cleanMergeInformation(final Node node) throws RepositoryException {
        if (node.hasProperty(MergeContext.MERGEABLE_PROPERTY_DELETED_NODE)) {
            // this node has been marked deleted : removing it removes its descendants as well,
            // so we do not need to do anything more
            node.remove();
            return;
        }
        if (node.hasProperty(MergeContext.MERGEABLE_PROPERTY_ORIGINAL_CHILD_NAME_LIST)){
            node.getProperty(MergeContext.MERGEABLE_PROPERTY_ORIGINAL_CHILD_NAME_LIST).remove();
        }
        if (node.hasProperty(MergeContext.MERGEABLE_PROPERTY_ADDED_NODE)){
            node.getProperty(MergeContext.MERGEABLE_PROPERTY_ADDED_NODE).remove();
        }
        if (node.hasProperty(MergeContext.MERGEABLE_PROPERTY_REORDERED_NODE)){
            node.getProperty(MergeContext.MERGEABLE_PROPERTY_REORDERED_NODE).remove();
        }

        for (Node child : new NodeIterable(node.getNodes())) {
            cleanMergeInformation(child);
        }
    }

}
