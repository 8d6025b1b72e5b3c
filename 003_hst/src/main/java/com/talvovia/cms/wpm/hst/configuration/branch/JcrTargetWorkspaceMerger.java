/*
 * Merges an upstream workspace node tree into a target live workspace and its preview copy, node
 * by node, using stored hash properties to decide what changed and where the two sides conflict.
 * The public merge refreshes the target hashes, returns early when the upstream and live tree
 * hashes match, then runs the same recursive pass twice, once per target, collecting into one
 * shared MergeResult. Each pass merges properties, copies nodes flagged as added, removes nodes
 * flagged as deleted, recurses into differing children and reorders, consulting the client's
 * conflict resolutions by relative path to decide whether a conflicting target is overwritten or
 * kept. If the passes found any conflict absent from those resolutions the result is a failure;
 * otherwise it succeeds, and in both cases matching live and preview entries on the same path are
 * folded into single BOTH entries.
 */
package com.talvovia.cms.wpm.hst.configuration.branch;

import com.talvovia.cms.wpm.hst.configuration.branch.order.JcrNodeOrderMerger;
import com.talvovia.cms7.services.hst.MergeResult;
import com.talvovia.cms7.services.hst.MergeResult.Conflict;
import com.talvovia.cms7.services.hst.MergeResult.MergeItem;
import com.talvovia.cms7.services.hst.MergeResult.MergeType;
import com.talvovia.cms7.services.hst.MergeResult.Target;
import com.talvovia.cms7.services.hst.WorkspaceHasher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.hippoecm.repository.util.JcrUtils;
import org.hippoecm.repository.util.NodeIterable;
import org.talvovia.cms7.services.HippoServiceRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Concrete merger that drives the recursive workspace merge; hash comparison, property copying and
 * reordering come from JcrTreeMerger, so jcrNodeOrderMerger must be set before a merge that
 * reaches a reorder.
 */
public class JcrTargetWorkspaceMerger extends JcrTreeMerger {

    private static final Logger log = LoggerFactory.getLogger(JcrTargetWorkspaceMerger.class);


    /**
     * Merges the upstream workspace into both target workspaces of the context and returns the
     * combined result; node changes are made through the nodes' sessions and are not saved here.
     */
    public MergeResult merge(final MergeContext mergeContext) throws RepositoryException {


        WorkspaceHasher workspaceHasher = HippoServiceRegistry.getService(WorkspaceHasher.class);

        final Node upstreamWorkspace = mergeContext.getUpstreamWorkspace();
        final Node targetWorkspace = mergeContext.getTargetWorkspace();
        final Node targetPreviewWorkspace = mergeContext.getTargetPreviewWorkspace();
        final MergeDirection direction = mergeContext.getDirection();

        // always hash the live and preview target workspaces before comparing
        workspaceHasher.hash(targetWorkspace, true, true);
        // The hashes are stored as properties on the nodes, and every comparison below reads those
        // properties, so the targets are hashed before the first comparison.
        workspaceHasher.hash(targetPreviewWorkspace, true, true);

        final MergeResult result = new MergeResult();


        // The early exit compares upstream with the live target only; when their tree hashes
        // match, neither pass runs, so the preview target is left untouched.
        if (haveEqualTreeHashes(upstreamWorkspace, targetWorkspace, direction)) {
            log.debug("Node '{}' and '{}' are already in sync. Return.", upstreamWorkspace.getPath(), targetWorkspace.getPath());
            result.setSuccess(true);
            result.setMessage("No changes between branches.");
            return result;
        }

        // Client resolutions are split by target so each pass sees only the ones that apply to it;
        // a resolution marked BOTH is placed in the live map and in the preview map.
        final Map<MergeResult.Target, List<MergeResult.Conflict>> conflictsResolution = mergeContext.getConflictsResolution().stream().collect(Collectors.groupingBy(Conflict::getTarget));

        // Keyed by relative path for lookup during the recursion; if the same path appears in both
        // LIVE and BOTH, Collectors.toMap throws IllegalStateException.
        final Map<String, Conflict> liveConflictsResolution = Stream.concat(
                conflictsResolution.getOrDefault(MergeResult.Target.LIVE, new ArrayList<>()).stream(),
                conflictsResolution.getOrDefault(MergeResult.Target.BOTH, new ArrayList<>()).stream())
                .collect(Collectors.toMap(Conflict::getRelativePath, c -> c));
        // Live pass starting with an empty relative path, so every reported path begins with the
        // target workspace node's name, e.g. "W/child" for a child of a workspace named W.
        merge(result, upstreamWorkspace, targetWorkspace, direction, "", MergeResult.Target.LIVE, liveConflictsResolution);

        final Map<String, Conflict> previewConflictsResolution = Stream.concat(conflictsResolution.getOrDefault(MergeResult.Target.PREVIEW, new ArrayList<>()).stream(),
                conflictsResolution.getOrDefault(MergeResult.Target.BOTH, new ArrayList<>()).stream())
                .collect(Collectors.toMap(Conflict::getRelativePath, c -> c));
        // The preview pass writes into the same result as the live pass, so a path changed in both
        // targets is recorded twice here and combined later by reduceConflictsAndMerges.
        merge(result, upstreamWorkspace, targetPreviewWorkspace, direction, "", MergeResult.Target.PREVIEW, previewConflictsResolution);

        log.info("Merging from '{}' to workspace '{}' and '{}' is done.", upstreamWorkspace.getPath(),
                targetWorkspace.getPath(), targetPreviewWorkspace.getPath());

        // Only if there are not new found conflicts, continue
        if (result.getConflicts() != null && !result.getConflicts().isEmpty() &&
                result.getConflicts().stream().anyMatch(conflict -> conflict.isNewConflict())) {
            // Failure branch: the node changes already made by both passes are not reverted by
            // this method, but the returned result reports only the merges that did not override a
            // known conflict, next to the new conflicts and the client's resolutions.
            log.info("Found new conflicts during merging hence merge should be done again with (updated) conflicts resolution sent by client");
            final String msg = String.format("Found new conflicts during %s from channel '%s'.", mergeContext.getDirection().toString().toLowerCase(), mergeContext.getFromChannel().getName());
            log.info(msg);
            result.setMessage(msg);
            result.setSuccess(false);
            if (mergeContext.getConflictsResolution() != null) {
                // return the incoming conflicts resolution together with the newly found conflicts
                result.getConflicts().addAll(mergeContext.getConflictsResolution());
            }
            // drop the merges that overrode a known conflict
            final Set<MergeResult.MergeItem> unconflictingMerges = result.getMerges()
                    .stream()
                    .filter(mergeItem -> !mergeItem.isOverriddenConflict())
                    .collect(Collectors.toSet());
            // Merges flagged as overridden conflicts are those done because the client chose to
            // overwrite; they are dropped so the client sees them again only after resolving the
            // new conflicts.
            result.setMerges(unconflictingMerges);
            return reduceConflictsAndMerges(result);
        } else {


            // keep the known conflicts that were not marked to override the target


            mergeContext.getConflictsResolution().stream()
                    .filter(conflict -> !conflict.isOverwrite() && !conflict.isNewConflict())
                    .forEach(conflict -> result.addConflict(conflict));


            // Success is reported even when known conflicts remain, because those were resolved by
            // the client as "keep target"; they stay in the result for reference.
            result.setSuccess(true);
            String msg;
            // Only REINTEGRATE yields the "reintegrated" wording; any other direction is reported
            // as an update.
            if (mergeContext.getDirection() == MergeDirection.REINTEGRATE) {
                msg = String.format("Successfully reintegrated '%s'.", mergeContext.getFromChannel().getName());
            } else {
                msg = String.format("Successfully updated '%s'.", mergeContext.getFromChannel().getName());
            }
            log.info("{} Merges : {}", msg, result.getMerges());
            result.setMessage(msg);
            return reduceConflictsAndMerges(result);
        }
    }

    /**
     * Folds duplicate entries produced by the live and preview passes. Merges collapse only when
     * relative path, merge type and overridden flag all match: a PROPERTIES_CHANGE on "W/a" from
     * LIVE and the same from PREVIEW become one item with target BOTH. A LIVE NODE_ADD and a
     * PREVIEW PROPERTIES_CHANGE on the same path stay separate.
     */
    private MergeResult reduceConflictsAndMerges(MergeResult result) {
        // The grouping is taken from a snapshot of the merges, so removing and re-adding items in
        // the loop below does not disturb the iteration.
        Map<String, List<MergeResult.MergeItem>> mergesByRelativePath = result.getMerges().stream().collect(Collectors.groupingBy(MergeItem::getRelativePath));
        for (List<MergeItem> mergeItems : mergesByRelativePath.values()) {
            // now for each relativePath, check the mergeType
            if (mergeItems.size() > 1) {
                // check whether different aspects can be merged: Note since the same path can have different nodes as
                // children: the combination of type, relativePath and the extra flag needs to be unique in the result list!
                Map<MergeType, List<MergeItem>> byMergeTypes = mergeItems.stream().collect(Collectors.groupingBy(MergeItem::getMergeType));
                // Items of different merge types on one path are kept apart, since they describe
                // different changes.
                for (List<MergeItem> byMergeType : byMergeTypes.values()) {
                    if (byMergeType.size()>1) {
                        // check now whether booleans are aligned : keep for each different boolean value the first occurring one
                        Map<Boolean, List<MergeItem>> byOverridden = byMergeType.stream().collect(Collectors.groupingBy(MergeItem::isOverriddenConflict));
                        // Overridden and plain items are kept apart as well, because the failure
                        // branch filters on that flag.
                        for (List<MergeItem> overridden : byOverridden.values()) {
                            if (overridden.size()>1) {
                                // combine items
                                MergeItem first = overridden.get(0);
                                for (MergeItem item : overridden) {
                                    // Every item of the group is removed, including the first,
                                    // which is then re-added with target BOTH so exactly one entry
                                    // remains.
                                    result.getMerges().remove(item);
                                }
                                // reset target to combination
                                first.setTarget(MergeResult.Target.BOTH);
                                result.addMerge(first);
                            }
                        }
                    }
                }
            }
        }

        // Conflicts are combined on relative path alone, so a LIVE and a PREVIEW conflict on "W/a"
        // become one BOTH conflict that keeps the first item's other fields.
        Map<String, List<Conflict>> conflictsByRelativePath = result.getConflicts().stream().collect(Collectors.groupingBy(Conflict::getRelativePath));
        for (List<Conflict> conflicts : conflictsByRelativePath.values()) {
            // combine the conflicts on the same relativePath
            if (conflicts.size() > 1) {
                // combine items
                Conflict first = conflicts.get(0);
                for (Conflict item : conflicts) {
                    result.getConflicts().remove(item);
                }
                // reset target to combination
                first.setTarget(MergeResult.Target.BOTH);
                result.addConflict(first);
            }
        }
        return result;
    }

    /**
     * Recursive pass for one source/target node pair; relPath is the path of the parent within the
     * workspace, ending in "/" below the top level, and target tags each recorded entry as LIVE or
     * PREVIEW.
     */
    private void merge(final MergeResult result, final Node sourceNode, final Node targetNode, final MergeDirection direction, final String relPath, final MergeResult.Target target, final Map<String, MergeResult.Conflict> conflictsResolution) throws RepositoryException {

        // isChanged reads dxphst:treehash and dxphst:upstreamtreehash from the source, so both
        // must exist or getProperty throws PathNotFoundException; an unchanged source subtree
        // needs no work at all.
        if (!isChanged(sourceNode)) {
            // we can safely skip hence not even the properties might have been changed
            log.debug("Source node '{}' has not been modified so safe to skip", sourceNode.getPath());
            return;
        }

        boolean doMergeProperties = true;
        // Shallow check: only the node's own content is compared here, since children are handled
        // one by one below.
        boolean hasConflict = hasConflict(sourceNode, targetNode, direction, true);

        if (hasConflict) {
            // The conflict path is relPath plus the node's own name, which equals the path the
            // parent level builds for the same child: the parent at "W" reports child c as "W/c"
            // and recurses with relPath "W/", giving "W/c" again.
            final Conflict conflict = new MergeResult.Conflict(relPath + sourceNode.getName(), target, true);
            final Conflict knownConflict = conflictsResolution.get(conflict.getRelativePath());
            if (knownConflict == null) {
                log.info("Found conflict '{}' not part of the conflicts resolution sent by client. Add new conflict to result", conflict.getRelativePath());
                result.addConflict(conflict);
                // The target keeps its own properties, but children are still merged below; only
                // this node's properties are held back.
                doMergeProperties = false;
            } else {
                // An overwrite resolution lets the properties merge as if no conflict existed; the
                // merge item is then tagged as an overridden conflict.
                if (knownConflict.isOverwrite())  {
                    log.info("Found known conflict '{}' which was marked to override target", knownConflict.getRelativePath());
                    // continue as nothing was off
                } else {
                    log.info("Found known conflict '{}' which was marked to NOT override target", knownConflict.getRelativePath());
                    doMergeProperties = false;
                }
            }
        }

        if (doMergeProperties) {
            boolean changed = mergeProperties(sourceNode, targetNode, direction);
            if (changed) {
                // hasConflict is passed as the overridden flag, so a property change made over a
                // known conflict can be dropped from the report in the failure branch.
                result.addMerge(new MergeItem(relPath + targetNode.getName(), MergeResult.MergeType.PROPERTIES_CHANGE, target, hasConflict));
            }
        }

        //  now check if there are new nodes to create under the current sourceNode/targetNode

        List<String> added = insertAddedNodes(result, relPath, target, sourceNode, targetNode, direction, conflictsResolution);
        // Additions are handled before deletions and before the child loop; the names in added are
        // copies just made, which the loop skips because their subtrees are already identical to
        // the source.
        removeMarkedDeletedNodes(result, relPath, target, sourceNode, targetNode, direction, conflictsResolution);

        // Set when a child is recreated in the target, since the copy's position may not match the
        // source order.
        boolean reorderingDueToConflictRequired = false;
        // now merge the sub children one by one
        for (Node sourceChild : new NodeIterable(sourceNode.getNodes())) {

            final String name = sourceChild.getName();
            // Added children were fully copied, or deliberately left alone on conflict, by
            // insertAddedNodes.
            if (added.contains(name)) {
                // no need to look further for this child
                continue;
            }
            // Deletion markers were already handled by removeMarkedDeletedNodes.
            if (sourceChild.hasProperty("dxphst:deletednode") &&
                    sourceChild.getProperty("dxphst:deletednode").getBoolean()) {
                // this node has been marked to deletion
                continue;
            }

            // Missing in target: either the target removed the child while the source changed it,
            // which is a conflict, or the source child is unchanged and the target's removal
            // simply stands.
            if (!targetNode.hasNode(sourceChild.getName())) {
                if (isChanged(sourceChild)) {
                    // the node in source has changed but not present in target anymore : This is always a conflict
                    final Conflict conflict = new MergeResult.Conflict(relPath + targetNode.getName()+"/"+sourceChild.getName(), target, true);
                    // The child's path is built from the target node's name plus "/", the same
                    // form used for added and deleted children.
                    final Conflict knownConflict = conflictsResolution.get(conflict.getRelativePath());

                    if (knownConflict == null) {
                        log.info("Found conflict '{}' not part of the conflicts resolution sent by client. Add new conflict to result", conflict.getRelativePath());
                        result.addConflict(conflict);
                        continue;
                    } else {
                        if (knownConflict.isOverwrite())  {
                            log.info("Found known conflict '{}' which was marked to override target", knownConflict.getRelativePath());
                            // to overwrite, only need to recreate the node in target
                            JcrUtils.copy(sourceNode.getSession(), sourceChild.getPath(), targetNode.getPath() + "/" + sourceChild.getName());
                            // An overwrite recreates the whole source subtree, so there is no
                            // recursion into it; the loop then moves on to the next child.
                            reorderingDueToConflictRequired = true;
                            result.addMerge(new MergeItem(relPath + targetNode.getName()+"/"+sourceChild.getName(), MergeType.NODE_ADD, target, true));
                        } else {
                            log.info("Found known conflict '{}' which was marked to NOT override target", knownConflict.getRelativePath());
                            continue;
                        }
                    }
                }
                // if not changed and not in target, it means that the child was deleted, and source has indeed not yet
                // deleted the child, hence skip
                continue;
            }
            // Both sides have the child from here on.
            final Node targetChild = targetNode.getNode(sourceChild.getName());

            // Equal tree hashes mean the whole child subtree matches, so recursion is skipped.
            if (haveEqualTreeHashes(sourceChild, targetChild, direction)) {
                // same hashcode, hence skip
                log.debug("Skip child '{}' because already same hash as '{}' and thus the same.", sourceChild.getPath(), targetChild.getPath());
                continue;
            }

            // Extends the relative path by the target node's name, e.g. from "" to "W/" at the top
            // level.
            merge(result, sourceChild, targetChild, direction, relPath + targetNode.getName() + "/", target, conflictsResolution);
        }

        // An explicit reorder flag on the source is reported as a NODE_REORDER merge only when the
        // order merger actually changed the target.
        boolean explicitReorder = JcrUtils.getBooleanProperty(sourceNode, "dxphst:reorderednodes", false);

        if (explicitReorder) {
            final JcrNodeOrderMerger.ReorderResult reorderResult = reorderNodes(sourceNode, targetNode);
            if (reorderResult.isReordered()) {
                result.addMerge(new MergeResult.MergeItem(relPath + targetNode.getName(), MergeResult.MergeType.NODE_REORDER, target));
            }
        } else if (reorderingDueToConflictRequired) {
            // Reorder after a conflict recreation is applied but not reported, since the recreated
            // node is already reported as NODE_ADD.
            reorderNodes(sourceNode, targetNode);
        }
    }

    /**
     * A node counts as changed when its current tree hash differs from its stored upstream tree
     * hash; missing properties raise PathNotFoundException.
     */
    private boolean isChanged(final Node node) throws RepositoryException {
        return !node.getProperty("dxphst:treehash").getString().equals(node.getProperty("dxphst:upstreamtreehash").getString());
    }


    /**
     * No conflict if the (shallow or tree) hashes of source and target are equal for the given direction. Otherwise
     * for REINTEGRATE the conflict is measured against dxphst:upstreamshallowhash / dxphst:upstreamtreehash and for
     * UPDATE against dxphst:shallowhash / dxphst:treehash.
     */
    private boolean hasConflict(final Node sourceNode, final Node targetNode, final MergeDirection direction, final boolean shallow) throws RepositoryException {


        // First the hashes used by haveEqual* for this direction: equal means source and target
        // agree, so there is nothing to conflict on.
        if (shallow) {
            if (haveEqualShallowHashes(sourceNode, targetNode, direction)) {
                return false;
            }
        } else {
            if (haveEqualTreeHashes(sourceNode, targetNode, direction)) {
                // no conflict
                return false;
            }
        }

        // Otherwise the other hash pair decides: REINTEGRATE compares the upstream hashes and
        // every other direction compares the plain hashes, the reverse of the pair checked above;
        // the shallow flag picks shallow or tree hashes.
        if (MergeDirection.REINTEGRATE == direction) {
            if (shallow) {
                return hasConflict(sourceNode, targetNode, "dxphst:upstreamshallowhash");
            }
            return hasConflict(sourceNode, targetNode, "dxphst:upstreamtreehash");
        } else {
            if (shallow) {
                return hasConflict(sourceNode, targetNode, "dxphst:shallowhash");
            }
            return hasConflict(sourceNode, targetNode, "dxphst:treehash");
        }
    }


    /**
     * Unlike haveEqual*, this reads both properties without a presence check, so a missing hash
     * property throws PathNotFoundException instead of counting as a difference.
     */
    private boolean hasConflict(Node sourceNode, Node targetNode, String propertyName) throws RepositoryException {
        final String sourceHash = sourceNode.getProperty(propertyName).getString();
        final String targetHash = targetNode.getProperty(propertyName).getString();
        if (sourceHash.equals(targetHash)) {
            return false;
        }
        log.info("Conflict found for '{}' and '{}'", sourceNode.getPath(), targetNode.getPath());
        return true;
    }

    /**
     * Copies source children flagged dxphst:addednode into the target and returns the names it
     * copied. A same-named target child is compared by tree hash: no conflict leaves it for the
     * caller's child loop, a new conflict is reported and skipped, and a known conflict is
     * overwritten or kept per the client's choice.
     */
    public List<String> insertAddedNodes(final MergeResult result,
                                         final String relPath,
                                         final MergeResult.Target target,
                                         final Node sourceNode, final Node targetNode,
                                         final MergeDirection direction, final Map<String, MergeResult.Conflict> conflictsResolution) throws RepositoryException {
        List<String> added = new ArrayList<>();

        for (Node sourceChild : new NodeIterable(sourceNode.getNodes())) {
            if (sourceChild.hasProperty("dxphst:addednode") &&
                    sourceChild.getProperty("dxphst:addednode").getBoolean()) {

                // A same-named child already in the target means it was added on both sides, so
                // the target's version must be weighed before copying.
                if (targetNode.hasNode(sourceChild.getName())) {
                    log.debug("Both target and source already have the node. This is a possible merge conflict if the (tree) hashes are different.");
                    // Whole-tree check, because the added node is copied with all its descendants.
                    if (hasConflict(sourceChild, targetNode.getNode(sourceChild.getName()), direction, false)) {
                        final Conflict conflict = new MergeResult.Conflict(relPath + targetNode.getName()+"/"+sourceChild.getName(), target, true);

                        final Conflict knownConflict = conflictsResolution.get(conflict.getRelativePath());

                        if (knownConflict == null) {
                            log.info("Found conflict '{}' not part of the conflicts resolution sent by client. Add new conflict to result", conflict.getRelativePath());
                            result.addConflict(conflict);
                            // skip adding since conflict
                            continue;
                        } else {
                            if (knownConflict.isOverwrite())  {
                                log.info("Found known conflict '{}' which was marked to override target", knownConflict.getRelativePath());
                                // first delete target existing node
                                targetNode.getNode(sourceChild.getName()).remove();
                                // now copy into target
                                JcrUtils.copy(sourceNode.getSession(), sourceChild.getPath(), targetNode.getPath() + "/" + sourceChild.getName());
                                // Recording the name makes the caller skip this child, since its
                                // subtree now equals the source.
                                added.add(sourceChild.getName());
                                result.addMerge(new MergeItem(relPath + targetNode.getName()+"/"+sourceChild.getName(), MergeType.NODE_ADD, target, true));
                                continue;
                            } else {
                                log.info("Found known conflict '{}' which was marked to NOT override target", knownConflict.getRelativePath());
                                continue;
                            }
                        }
                    }
                    // No conflict: the name is not added, so the caller's child loop compares the
                    // two children and recurses if their tree hashes differ.
                    continue;
                }

                // Copies the whole source subtree, hash and marker properties included, to the
                // same name under the target.
                JcrUtils.copy(sourceNode.getSession(), sourceChild.getPath(), targetNode.getPath() + "/" + sourceChild.getName());
                added.add(sourceChild.getName());
                result.addMerge(new MergeItem(relPath + targetNode.getName()+"/"+sourceChild.getName(), MergeType.NODE_ADD, target));
            }
        }

        return added;
    }

    /**
     * Removes target children whose source counterpart is flagged dxphst:deletednode, unless the
     * target changed that child and the client has not chosen to overwrite it; the source marker
     * nodes themselves are left in place.
     */
    private void removeMarkedDeletedNodes(final MergeResult result, final String relPath, final Target target,
                                          final Node sourceNode, final Node targetNode,
                                          final MergeDirection direction, Map<String, Conflict> conflictsResolution) throws RepositoryException {

        for (Node sourceChild : new NodeIterable(sourceNode.getNodes())) {

            if (sourceChild.hasProperty("dxphst:deletednode") &&
                    sourceChild.getProperty("dxphst:deletednode").getBoolean()) {
                final String childSourceName = sourceChild.getName();
                // Already gone in the target: nothing to delete and nothing to report.
                if (!targetNode.hasNode(childSourceName)) {
                    // target already does not have the node anymore, so no need to anything in result.
                    log.info("Target '{}' already does not have the to be deleted node '{}', hence skip deletion.", targetNode.getPath(), childSourceName);
                    continue;
                }

                // A tree conflict means the target holds changes anywhere below the child, which
                // deletion would discard.
                if (hasConflict(sourceChild, targetNode.getNode(sourceChild.getName()), direction, false)) {
                    final Conflict conflict = new MergeResult.Conflict(relPath + targetNode.getName()+"/"+sourceChild.getName(), target, true);

                    final Conflict knownConflict = conflictsResolution.get(conflict.getRelativePath());

                    if (knownConflict == null) {
                        log.info("Found conflict '{}' not part of the conflicts resolution sent by client. Add new conflict to result", conflict.getRelativePath());
                        result.addConflict(conflict);
                        // skip deletion since conflict
                        continue;
                    } else {
                        if (knownConflict.isOverwrite())  {
                            log.info("Found known conflict '{}' which was marked to override target", knownConflict.getRelativePath());
                            // proceed with delete
                            targetNode.getNode(childSourceName).remove();
                            result.addMerge(new MergeItem(relPath + targetNode.getName()+"/"+childSourceName, MergeType.NODE_DELETE, target, true));
                            continue;
                        } else {
                            log.info("Found known conflict '{}' which was marked to NOT override target", knownConflict.getRelativePath());
                            continue;
                        }
                    }
                }

                // No conflict: plain deletion, reported without the overridden flag.
                targetNode.getNode(childSourceName).remove();
                result.addMerge(new MergeItem(relPath + targetNode.getName()+"/"+childSourceName, MergeType.NODE_DELETE, target));
            }

        }

    }






}
