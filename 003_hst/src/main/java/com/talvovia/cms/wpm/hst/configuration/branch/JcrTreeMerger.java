/*
 * Supplies the comparison and copying steps shared by tree mergers: hash equality checks on the
 * dxphst hash properties, a property and node type merge from a source node onto a target node,
 * and reordering delegated to an injected JcrNodeOrderMerger. The hash checks pick plain hashes
 * for REINTEGRATE and upstream hashes for other directions, and treat a missing hash as a
 * difference, which sends the caller on to a full comparison.
 */
package com.talvovia.cms.wpm.hst.configuration.branch;

import com.talvovia.cms.wpm.hst.configuration.branch.order.JcrNodeOrderMerger;

import java.util.HashSet;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NodeType;

import org.apache.commons.lang3.ArrayUtils;
import org.hippoecm.repository.util.PropertyIterable;

public abstract class JcrTreeMerger {

    /**
     * Must be set through the setter before reorderNodes is called; otherwise the delegation
     * throws NullPointerException.
     */
    protected JcrNodeOrderMerger jcrNodeOrderMerger;


    public void setJcrNodeOrderMerger(final JcrNodeOrderMerger jcrNodeOrderMerger) {
        this.jcrNodeOrderMerger = jcrNodeOrderMerger;
    }


    public JcrNodeOrderMerger.ReorderResult reorderNodes(final Node sourceNode, final Node targetNode) throws RepositoryException {
        return jcrNodeOrderMerger.reorderNodes(sourceNode, targetNode);
    }

    /**
     * @param sourceNode
     * @param targetNode
     * @return {@code true} if the targetNode changed due to a property replace, {@code false} otherwise
     * @throws RepositoryException
     */
    public boolean mergeProperties(final Node sourceNode, final Node targetNode, final MergeDirection direction) throws RepositoryException {

        // Equal shallow hashes mean the node's own content already matches, so even the primary
        // type and mixin checks are skipped.
        if (haveEqualShallowHashes(sourceNode, targetNode, direction)) {
            return false;
        }

        boolean changed = false;

        // The primary type is aligned first so the property writes below are checked against the
        // source's type.
        if (!sourceNode.getPrimaryNodeType().getName().equals(targetNode.getPrimaryNodeType().getName())) {
            targetNode.setPrimaryType(sourceNode.getPrimaryNodeType().getName());
            changed = true;
        }

        // Mixins are synced in both directions: those on the source are added to the target, then
        // target mixins the source lacks are removed.
        for (NodeType nodeType : sourceNode.getMixinNodeTypes()) {
            if (!targetNode.isNodeType(nodeType.getName())) {
                targetNode.addMixin(nodeType.getName());
                changed = true;
            }
        }
        for (NodeType nodeType : targetNode.getMixinNodeTypes()) {
            if (!sourceNode.isNodeType(nodeType.getName())) {
                targetNode.removeMixin(nodeType.getName());
                changed = true;
            }
        }

        Set<String> sourceProperties = new HashSet<>();

        for (Property property : new PropertyIterable(sourceNode.getProperties())) {
            // Names starting with jcr: or dxphst: are never copied or removed, which keeps
            // repository-managed properties and the hash bookkeeping of each side intact.
            if (property.getName().startsWith("jcr:") || property.getName().startsWith("dxphst:")) {
                continue;
            }
            if (setIfDifferent(property, targetNode)) {
                changed = true;
            }
            // Every copied source name is remembered, changed or not, so the removal loop below
            // keeps it.
            sourceProperties.add(property.getName());
        }

        // Example: source holds a and b, target holds b and c; a is set, b is set only if its
        // value differs, and c is removed.
        for (Property targetProperty : new PropertyIterable(targetNode.getProperties())) {
            if (targetProperty.getName().startsWith("jcr:") || targetProperty.getName().startsWith("dxphst:")) {
                continue;
            }
            if (sourceProperties.contains(targetProperty.getName())) {
                continue;
            }
            targetProperty.remove();
            changed = true;
        }

        return changed;
    }

    /**
     * @return true if the target Node's property has been changed for sure, false if it is not per sure
     */
    private boolean setIfDifferent(final Property property, final Node targetNode) throws RepositoryException {
        // Multi- and single-valued properties need different getters. Calling getValue on a
        // multi-valued property throws ValueFormatException, so a target property of the other
        // kind is removed first and then set anew.
        if (targetNode.hasProperty(property.getName()) && targetNode.getProperty(property.getName()).isMultiple() != property.isMultiple()) {
            targetNode.getProperty(property.getName()).remove();
        }
        if (property.isMultiple()) {
            if (targetNode.hasProperty(property.getName())) {
                // ArrayUtils.isEquals compares the arrays element by element with Value.equals, so
                // equal values in the same order count as unchanged.
                if (ArrayUtils.isEquals(targetNode.getProperty(property.getName()).getValues(), property.getValues())) {
                    return false;
                }
            }
            targetNode.setProperty(property.getName(), property.getValues());

        } else {
            if (targetNode.hasProperty(property.getName())) {
                // A property just removed above for a single/multiple mismatch fails hasProperty,
                // so it is always set anew.
                if (targetNode.getProperty(property.getName()).getValue().equals(property.getValue())) {
                    return false;
                }
            }
            targetNode.setProperty(property.getName(), property.getValue());
        }
        return true;
    }


    /**
     * @param source
     * @param target
     * @return <code>true</code> if sourceNode has the same shallow hash as the targetNode, otherwise it returns <code>false</code>
     * @throws RepositoryException
     */
    public boolean haveEqualShallowHashes(final Node source, final Node target, final MergeDirection direction) throws RepositoryException {
        String sourceHash, targetHash;

        // REINTEGRATE compares dxphst:shallowhash; every other direction compares
        // dxphst:upstreamshallowhash.
        if (direction == MergeDirection.REINTEGRATE) {
            if (!source.hasProperty("dxphst:shallowhash") ||
                    !target.hasProperty("dxphst:shallowhash")) {
                // A hash missing on either side counts as unequal, so callers fall through to a
                // full comparison.
                return false;
            }
            sourceHash = source.getProperty("dxphst:shallowhash").getString();
            targetHash = target.getProperty("dxphst:shallowhash").getString();
        } else {
            if (!source.hasProperty("dxphst:upstreamshallowhash") ||
                    !target.hasProperty("dxphst:upstreamshallowhash")) {
                return false;
            }
            sourceHash = source.getProperty("dxphst:upstreamshallowhash").getString();
            targetHash = target.getProperty("dxphst:upstreamshallowhash").getString();
        }



        if (sourceHash.equals(targetHash)) {
            return true;
        }
        return false;
    }

    /**
     * @param source
     * @param target
     * @return <code>true</code> if sourceNode has the same tree hash as the targetNode, otherwise it returns <code>false</code>
     * @throws RepositoryException
     */
    public boolean haveEqualTreeHashes(final Node source, final Node target, final MergeDirection direction) throws RepositoryException {
        String sourceHash, targetHash;

        // Same choice as for shallow hashes: dxphst:treehash for REINTEGRATE,
        // dxphst:upstreamtreehash otherwise, with a missing property on either side giving false.
        if (direction == MergeDirection.REINTEGRATE) {
            if (!source.hasProperty("dxphst:treehash") || !target.hasProperty("dxphst:treehash")) {
                return false;
            }
            sourceHash = source.getProperty("dxphst:treehash").getString();
            targetHash = target.getProperty("dxphst:treehash").getString();
        } else {
            if (!source.hasProperty("dxphst:upstreamtreehash") || !target.hasProperty("dxphst:upstreamtreehash")) {
                return false;
            }
            sourceHash = source.getProperty("dxphst:upstreamtreehash").getString();
            targetHash = target.getProperty("dxphst:upstreamtreehash").getString();
        }



        if (sourceHash.equals(targetHash)) {
            return true;
        }
        return false;
    }
}
