package com.talvovia.cms.wpm.hst.configuration.branch.order;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public interface JcrNodeOrderMerger {

    /**
     * Outcome of reorderNodes. The original order is the target's non-deleted child names as they
     * stood before reordering.
     */
    class ReorderResult {

        private boolean reordered;
        private List<String> originalChildOrder;

        ReorderResult(final boolean reordered, final List<String> originalChildOrder) {
            this.reordered = reordered;
            this.originalChildOrder = originalChildOrder;
        }

        public boolean isReordered() {
            return reordered;
        }

        public List<String> getOriginalChildOrder() {
            return originalChildOrder;
        }
    }

    /**
     * Reorders <code>targetNode</code> such that it has the same order of children as <code>sourceNode</code>. If
     * <code>sourceNode</code> cannot have orderable nodes, this method is a no-op.
     *
     * <p>
     *     If <code>sourceNode</code> has orderable children but <code>targetNode</code> not, an exception is thrown
     * </p>
     * @param sourceNode the node whose order of children <code>targetNode</code> has to match
     * @param targetNode the node to reorder if different ordering of children compared to <code>sourceNode</code>
     * @return a {@link ReorderResult} holding whether <code>targetNode</code> was reordered and containing the
     * original order of <code>targetNode</code> children
     */
    ReorderResult reorderNodes(final Node sourceNode, final Node targetNode) throws RepositoryException;
}
