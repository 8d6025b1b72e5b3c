/*
 * Builds a multi-line text tree of a JCR node and its descendants for logging. Each line holds one
 * node's path and its four dxphst hash properties, with "missing" shown for any that is absent.
 * getPathHashLog starts at depth 0, and appendPathHashLog writes the node's line and then recurses
 * into each child. The recursion passes down a BitSet of depths where an ancestor was a last
 * child, so that no vertical bar is drawn below it.
 */
package com.talvovia.cms.wpm.hst.configuration.branch.util;

import java.util.BitSet;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.hippoecm.repository.util.NodeIterable;

public class PathHashLoggerUtils {

    /**
     * Method to generate a structure overview with hashes
     * @param node the node for which to generate the log
     * @return the structure log for <code>node</code>
     * @throws RepositoryException if it is not possible to log for <code>node</code>
     */
    public static String getPathHashLog(final Node node) throws RepositoryException {
        // A maxDepth of -1 means no depth limit.
        return getPathHashLog(node, -1);
    }

    public static String getPathHashLog(final Node node, final int maxDepth) throws RepositoryException {
        StringBuilder sb = new StringBuilder(256);
        appendPathHashLog(sb, node, 0, new BitSet(0), false, maxDepth);
        return sb.toString();
    }

    private static void appendPathHashLog(final StringBuilder sb, final Node node, final int depth, final BitSet parentHidePipeAt, final boolean lastChild, final int maxDepth) throws RepositoryException {

        // Any negative maxDepth turns the limit off. With maxDepth 0, only the start node is
        // printed.
        if (maxDepth > -1 && depth > maxDepth) {
            return;
        }

        // Each call works on its own copy, so the bit set at 274 reaches only this node's
        // descendants and not its siblings.
        final BitSet hidePipeAt = new BitSet(depth);
        hidePipeAt.or(parentHidePipeAt);

        // indent
        for (int i = 0; i < depth; i++) {
            // Each level adds two spaces, and every level after the first is prefixed by a bar or
            // a space. With no hidden bars, a depth-2 last child starts with "  |  `- ".
            if (i>0) {
                if (hidePipeAt.get(i)) {
                    sb.append(" "); // indent as much as children
                } else {
                    sb.append("|"); // indent as much as children
                }
            }
            sb.append("  ");
        }
        if (depth > 0) {
            if (lastChild) {
                sb.append("`");
                hidePipeAt.set(depth);
            } else {
                sb.append("|");
            }
        }
        sb.append("- "+node.getPath()).append("  (");

        if (node.hasProperty("dxphst:treehash")) {
            sb.append("dxphst:treehash").append(" ").append(node.getProperty("dxphst:treehash").getString());
        } else {
            sb.append("dxphst:treehash").append(" : missing ");
        }
        if (node.hasProperty("dxphst:upstreamtreehash")) {
            sb.append(" ").append("dxphst:upstreamtreehash").append(" : ").append(node.getProperty("dxphst:upstreamtreehash").getString());
        } else {
            sb.append(" ").append("dxphst:upstreamtreehash").append(" : missing ");
        }
        if (node.hasProperty("dxphst:shallowhash")) {
            sb.append(" ").append("dxphst:shallowhash").append(" : ").append(node.getProperty("dxphst:shallowhash").getString());
        } else {
            sb.append(" ").append("dxphst:shallowhash").append(" : missing ");
        }
        if (node.hasProperty("dxphst:upstreamshallowhash")) {
            sb.append(" ").append("dxphst:upstreamshallowhash").append(" : ").append(node.getProperty("dxphst:upstreamshallowhash").getString());
        } else {
            sb.append(" ").append("dxphst:upstreamshallowhash").append(" : missing ");
        }
        sb.append(")").append('\n');

        long i=0;
        // The child count marks the last child, which gets the backquote connector. If getSize
        // reports -1, no child counts as last.
        final long size = node.getNodes().getSize();
        for (Node child : new NodeIterable(node.getNodes())) {
            i++;
            if (i == size)  {
                appendPathHashLog(sb, child, depth+1, hidePipeAt, true, maxDepth);
            } else {
                appendPathHashLog(sb, child, depth+1, hidePipeAt, false, maxDepth);
            }
        }
    }

}
