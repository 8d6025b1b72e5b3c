/*
 * Reorders the children of a target JCR node to follow the order of a source node's children.
 * Subclasses supply only a logger and whether both nodes must hold the same set of child names.
 * reorderNodes asks mustReorder whether any work is needed, builds the wanted target order with
 * getOrderedChildNames, then moves one child at a time with orderBefore until the live order
 * matches. Every child-name list here comes from getChildNames with skipping on, so children whose
 * dxphst:deletednode property is true are left out of those lists.
 */
package com.talvovia.cms.wpm.hst.configuration.branch.order;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.hippoecm.repository.util.NodeIterable;
import org.slf4j.Logger;

public abstract class AbstractJcrNodeOrderMerger implements JcrNodeOrderMerger {
    abstract Logger getLogger();
    abstract boolean requiresSameChildren();


    /**
     * When nothing needs to move, the result still carries the target's current child names, with
     * reordered set to false.
     */
    public ReorderResult reorderNodes(final Node sourceNode, final Node targetNode) throws RepositoryException {

        if (!mustReorder(sourceNode, targetNode)) {
            return new ReorderResult(false, getChildNames(targetNode, true));
        }

        // The target snapshot is made unmodifiable before any move, so it can be returned
        // unchanged as the original order.
        final List<String> sourceChildNames = getChildNames(sourceNode, true);
        final List<String> originalOrderedTargetChildNames = Collections.unmodifiableList(getChildNames(targetNode, true));

        // The same-children check runs before any move, so a mismatch throws IllegalStateException
        // and leaves the target untouched.
        if (requiresSameChildren()) {
            assertSameChildrenPresent(sourceChildNames, originalOrderedTargetChildNames);
        }

        getLogger().info("Reorder children for '{}' and '{}' to be in the same order", sourceNode.getPath(), targetNode.getPath());
        final List<String> orderedTargetChildNames = getOrderedChildNames(originalOrderedTargetChildNames, sourceChildNames);

        // Each pass rereads the target, finds the first child whose name differs from the wanted
        // name at that index, and moves the wanted child before it. The loop then restarts on the
        // new order. Example: wanted [a,b,c], live [b,a,c]: the first child b is not a, so
        // orderBefore(a, b) gives [a,b,c] and the loop ends.
        while (!orderedTargetChildNames.equals(getChildNames(targetNode, true))) {
            int index = 0;
            for (Node child : new NodeIterable(targetNode.getNodes())) {
                if (child.getName().equals(orderedTargetChildNames.get(index))) {
                    // all in order for so far
                    index++;
                } else {
                    // insert currently un-ordered /targetChild node at location of orderedList.get(index)
                    targetNode.orderBefore(orderedTargetChildNames.get(index), child.getName());
                    // jump out of iterator and for loop and start recalculating target child names
                    break;
                }
            }
        }

        return new ReorderResult(true, originalOrderedTargetChildNames);
    }


    /**
     * Names found in both lists keep the source order, and names found only in the source are
     * dropped. Each name found only in the target is placed before the next later target name
     * already in the result, or appended if there is none. Example: target [x,a,y,b], source
     * [b,a,z] gives [b,a], then x goes before a to give [b,x,a], then y goes before b to give
     * [y,b,x,a].
     */
    private List<String> getOrderedChildNames(final List<String> currentTargetNames,
                                                     final List<String> sourceNames) {
        List<String> newTargetNames = new ArrayList<>();
        for (String sourceName : sourceNames) {
            if (currentTargetNames.contains(sourceName)) {
                newTargetNames.add(sourceName);
            }
        }

        for (int i = 0; i < currentTargetNames.size(); i++) {
            String currentTargetName = currentTargetNames.get(i);
            if (!newTargetNames.contains(currentTargetName)) {
                int insertIndex = -1;
                String next;
                for (int j = i + 1; j < currentTargetNames.size(); j++) {
                    next = currentTargetNames.get(j);
                    if (newTargetNames.contains(next)) {
                        insertIndex = newTargetNames.indexOf(next);
                        break;
                    }
                }
                if (insertIndex == -1) {
                    newTargetNames.add(currentTargetName);
                } else {
                    newTargetNames.add(insertIndex, currentTargetName);
                }
            }

        }
        return newTargetNames;
    }

    /**
     * This method throws IllegalStateException when the source children are orderable but the
     * target's are not. It returns false when the source is unorderable or when both filtered name
     * lists are already equal.
     */
    protected boolean mustReorder(final Node sourceNode, final Node targetNode) throws RepositoryException {
        if (!sourceNode.getPrimaryNodeType().hasOrderableChildNodes()) {
            getLogger().debug("Children for '{}' are not orderable so no need to reorder", sourceNode.getPath());
            return false;
        }

        if (!targetNode.getPrimaryNodeType().hasOrderableChildNodes()) {
            String msg = String.format("Source node '%s' does have orderable children but target node '%s' doesn't. This is " +
                    "unexpected and not supported.", sourceNode.getPath(), targetNode.getPath());
            getLogger().warn(msg);
            throw new IllegalStateException(msg);
        }

        if (getChildNames(sourceNode, true).equals(getChildNames(targetNode, true))) {
            getLogger().debug("Children for '{}' and '{}' already in correct order", sourceNode.getPath(), targetNode.getPath());
            return false;
        }

        return true;
    }

    public List<String> getChildNames(final Node node, final boolean skipMarkedDeleted) throws RepositoryException {
        List<String> childNames = new ArrayList<>();
        for (Node child : new NodeIterable(node.getNodes())) {
            if (skipMarkedDeleted) {
                // A child is skipped only when the property exists and reads as boolean true.
                if (child.hasProperty("dxphst:deletednode") && child.getProperty("dxphst:deletednode").getBoolean()) {
                    continue;
                }
            }
            childNames.add(child.getName());
        }
        return childNames;
    }

    /**
     * The names are compared as sets, so order and repeated names are ignored.
     */
    public void assertSameChildrenPresent(List<String> sourceChildNames, List<String> targetChildNames) {
        final Set<String> sourceChildNamesSet = new HashSet<>();
        sourceChildNamesSet.addAll(sourceChildNames);
        final Set<String> targetChildNamesSet = new HashSet<>();
        targetChildNamesSet.addAll(targetChildNames);
        if (!sourceChildNamesSet.equals(targetChildNamesSet)) {
            throw new IllegalStateException("Expected same children to be present but not the case. This implies an merge implementation issue");
        }
    }


}
