/*
 * Keeps the review state of one process execution in process variables: per item, the set of users
 * who approved it and the set who rejected it, plus completion and cancellation flags. initialize
 * turns the itemIds list into both maps and removes that variable; updateState relies on those
 * maps, reads a fresh itemIds, userId and reviewResult on each call, validates them and writes the
 * changed maps back. cancelReview only sets flags. Validation failures are reported as
 * ExternalProcessException.
 */
package com.talvovia.cms.wpm.engine.project;

import com.talvovia.cms7.services.bpm.ExternalProcessException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.camunda.bpm.engine.delegate.DelegateExecution;

import static com.talvovia.cms.wpm.engine.project.TransitionConstants.APPROVE_ITEMS;
import static com.talvovia.cms.wpm.engine.project.TransitionConstants.REJECT_ITEMS;
import static com.talvovia.cms.wpm.engine.project.TransitionConstants.REMOVE_ITEMS;
import static com.talvovia.cms.wpm.engine.project.TransitionConstants.RESET_ITEMS;
import static java.util.stream.Collectors.toMap;

public final class ProjectReviewStateHandler {

    /**
     * Names of the process variables this handler reads and writes; requiredAccepts must hold an
     * Integer and itemIds a collection of strings.
     */
    static final String REQUIRED_ACCEPTS = "requiredAccepts";
    static final String ITEM_IDS = "itemIds";
    static final String ITEM_APPROVAL_MAP = "itemApprovalMap";
    static final String ITEM_REJECTION_MAP = "itemRejectionMap";
    static final String REVIEW_RESULT = "reviewResult";
    static final String USER_ID = "userId";
    static final String REQUESTER_USER_ID = "requesterUserId";
    static final String CANCELLER_USER_ID = "cancellerUserId";
    static final String REVIEW_COMPLETED = "reviewCompleted";
    static final String REVIEW_CANCELLED = "reviewCancelled";

    /**
     * Execution whose variables hold all state; the handler keeps none of its own, so a new
     * instance per call is enough.
     */
    private final DelegateExecution execution;

    ProjectReviewStateHandler(final DelegateExecution execution) {
        this.execution = execution;
    }

    /**
     * Needs userId, a non-empty itemIds and requiredAccepts to be set. Duplicate item ids make
     * Collectors.toMap throw IllegalStateException.
     */
    void initialize() {
        execution.setVariable(REQUESTER_USER_ID, getUserId());
        Collection<String> itemIds = getItemIds();

        /*
        This map is of type <String, Set<String>>. That is a map of workflow item identifier to all users that
        'approved' (or 'rejected') that item. After a review has started, the map will contain workflow item
        identifiers as keys and an empty set as values.
         */
        Map<String, Set<String>> initialMap = itemIds.stream()
                .collect(Collectors.toMap(Function.identity(), id -> Collections.emptySet()));
        // Values are immutable empty sets, which is why addUserToItems copies a set before adding
        // a user.
        execution.setVariable(ITEM_APPROVAL_MAP, initialMap);
        execution.setVariable(ITEM_REJECTION_MAP, initialMap);
        // remove unnecessary variable:
        execution.removeVariable(ITEM_IDS);

        // With requiredAccepts 0 or negative the review counts as completed straight away.
        final boolean noAcceptsRequired = getRequiredApprovalsPerItem() <= 0;
        // If no approvals are required, the review is completed directly.
        execution.setVariable(REVIEW_COMPLETED, noAcceptsRequired);
        execution.setVariable(REVIEW_CANCELLED, false);
    }

    /**
     * Applies one reviewResult action by userId to the items in itemIds. Every branch validates
     * before changing a map, so a failing call writes nothing back.
     */
    void updateState() {
        Collection<String> itemIds = getItemIds();
        String userId = getUserId();
        String reviewResult = getReviewResult();
        Map<String, Set<String>> itemApprovalMap = getItemApprovalMap();
        Map<String, Set<String>> itemRejectionMap = getItemRejectionMap();
        int requiredApprovalsPerItem = getRequiredApprovalsPerItem();

        // Checked against the approval map keys, so items removed earlier count as not part of the
        // process.
        validateItemIdsPartOfProcess(itemIds, reviewResult, itemApprovalMap.keySet());

        switch (reviewResult) {
            case APPROVE_ITEMS:
                // Blocks items that already have requiredAccepts approvals and items this user
                // already approved.
                validateItemsReviewable("approved", userId, itemIds, itemApprovalMap, requiredApprovalsPerItem);
                // but not if they have already been rejected by the same user, irrespective of being already rejected
                validateItemsReviewable("rejected", userId, itemIds, itemRejectionMap, 1);
                // With a threshold of 1, any item with at least one rejection, from any user,
                // already fails the check above, so only unrejected items reach here.
                addUserToItems(itemIds, userId, itemApprovalMap);
                break;
            case REJECT_ITEMS:
                // only if those items are not already approved by the required number of users
                validateItemsReviewable("approved", userId, itemIds, itemApprovalMap, requiredApprovalsPerItem);
                // or rejected by the same user before:
                validateItemsReviewable("rejected", userId, itemIds, itemRejectionMap, 1);
                // Rejections pass the same checks as approvals, so an item rejected by anyone
                // cannot be rejected again until it is reset.
                addUserToItems(itemIds, userId, itemRejectionMap);
                break;
            case RESET_ITEMS:
                // only if they are already rejected
                validateItemsRejected(itemIds,  itemRejectionMap);
                // Reset clears both approvals and rejections, so the items start over; replace
                // leaves absent keys untouched.
                itemIds.forEach(itemId -> {
                    itemApprovalMap.replace(itemId, Collections.emptySet());
                    itemRejectionMap.replace(itemId, Collections.emptySet());
                });
                break;
            case REMOVE_ITEMS:
                // only if they are already rejected
                validateItemsRejected(itemIds,  itemRejectionMap);
                // Removed items no longer count toward completion nor pass
                // validateItemIdsPartOfProcess later; if every item is removed, the completion
                // check below sees no entries and reports true.
                itemIds.forEach(itemId -> {
                    itemApprovalMap.remove(itemId);
                    itemRejectionMap.remove(itemId);
                });
                break;
            default:
                // this case should never be encountered:
                throw new ExternalProcessException("Unsupported reviewResult: " + reviewResult);
        }

        //update state:
        execution.setVariable(ITEM_APPROVAL_MAP, itemApprovalMap);
        execution.setVariable(ITEM_REJECTION_MAP, itemRejectionMap);

        // check completion and update:
        final boolean reviewCompleted = itemApprovalMap.values().stream()
                .map(Set::size)
                .allMatch(approvals -> approvals >= requiredApprovalsPerItem);
        // Example: requiredAccepts 2 with item A approved by u1 and u2 and item B by u1 only gives
        // false; once B gains a second approver it becomes true. Rejections do not affect
        // completion.
        execution.setVariable(REVIEW_COMPLETED, reviewCompleted);
    }

    /**
     * Copies each stored set into a HashSet before adding, since stored sets may be immutable
     * empty sets; a user already present is not added twice.
     */
    private void addUserToItems(final Collection<String> itemIds, final String userId,
                                        final Map<String, Set<String>> itemActionUserMap) {
        itemIds.forEach(itemId -> {
            HashSet<String> userIds = new HashSet<>(itemActionUserMap.get(itemId));
            userIds.add(userId);
            itemActionUserMap.replace(itemId, userIds);
        });
    }

    /**
     * Needs userId set; leaves the item maps as they are.
     */
    void cancelReview() {
        execution.setVariable(REVIEW_CANCELLED, true);
        execution.setVariable(CANCELLER_USER_ID, getUserId());
    }

    private String getUserId() {
        return (String) execution.getVariable(USER_ID);
    }

    /**
     * Unboxing a missing requiredAccepts throws NullPointerException.
     */
    private int getRequiredApprovalsPerItem() {
        return (Integer) execution.getVariable(REQUIRED_ACCEPTS);
    }

    /**
     * Fails for null or empty itemIds, which covers an initialize or updateState call without
     * items.
     */
    private Collection<String> getItemIds() {
        Collection<String> itemIds = (Collection<String>) execution.getVariable(ITEM_IDS);
        if (itemIds == null || itemIds.isEmpty()) {
            String message = String.format("At least one itemId is required for reviewing process '%s'",
                    execution.getProcessInstanceId());
            throw new ExternalProcessException(message);
        }
        return itemIds;
    }

    private Map<String, Set<String>> getItemApprovalMap() {
        return (Map<String, Set<String>>) execution.getVariable(ITEM_APPROVAL_MAP);
    }

    private Map<String, Set<String>> getItemRejectionMap() {
        return (Map<String, Set<String>>) execution.getVariable(ITEM_REJECTION_MAP);
    }

    private String getReviewResult() {
        return (String) execution.getVariable(REVIEW_RESULT);
    }

    /**
     * Throws if any requested item already has requiredUsersPerItem users in itemToUserMap, naming
     * all such items; otherwise throws if this user is already among the users of any requested
     * item. Entries not in itemIds are ignored.
     */
    private void validateItemsReviewable(final String action, final String userId, final Collection<String> itemIds,
                                         final Map<String, Set<String>> itemToUserMap,
                                         final int requiredUsersPerItem) {
        // Splits the requested entries by whether their user count reaches the threshold, turning
        // each partition's entry list into a map. Example: threshold 2, A={u1,u2}, B={u1}: A goes
        // to true, B to false.
        Map<Boolean, Map<String, Set<String>>> actionFinishedPartition =
                itemToUserMap
                        .entrySet()
                        .stream()
                        // must be part of the review request
                        .filter(entry -> itemIds.contains(entry.getKey()))
                        // partition items with and without enough users that have taken an action
                        .collect(Collectors.collectingAndThen(
                                Collectors.partitioningBy(
                                        entry -> entry.getValue().size() >= requiredUsersPerItem),
                                es -> es.entrySet().stream().collect(
                                        toMap(Map.Entry::getKey, entry -> entry.getValue().stream().collect(
                                                toMap(Map.Entry::getKey, Map.Entry::getValue))))));

        // validate items have not yet been acted upon by the required number of users
        Map<String, Set<String>> finished =
                actionFinishedPartition.getOrDefault(true, Collections.emptyMap());
        if (!finished.isEmpty()) {
            String message = String.format("Items '%s' of process '%s' have already been %s",
                    finished.keySet(), execution.getProcessInstanceId(), action);
            throw new ExternalProcessException(message);
        }

        // validate items only one time reviewed by this specific user who will perform this action
        Map<String, Set<String>> unfinished =
                actionFinishedPartition.getOrDefault(false, Collections.emptyMap());
        // Only reached with no finished items; unfinished items have fewer users than the
        // threshold, so this check can only fail when the threshold is above 1.
        if (!unfinished.isEmpty()) {
            Set<String> alreadyReviewedByUser = unfinished.entrySet().stream()
                    .filter(e -> e.getValue().contains(userId))
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toSet());
            if (!alreadyReviewedByUser.isEmpty()) {
                String message = String.format("Items '%s' of process '%s' have already been %s by %s",
                        alreadyReviewedByUser, execution.getProcessInstanceId(), action, userId);
                throw new ExternalProcessException(message);
            }
        }
    }

    /**
     * Throws naming every requested item whose rejection set is empty; requested items missing
     * from the map are not reported here.
     */
    private void validateItemsRejected(final Collection<String> itemIds,
                                       final Map<String, Set<String>> itemRejectionMap) {
        Set<String> notRejected = itemRejectionMap.entrySet().stream()
                .filter(e -> itemIds.contains(e.getKey()) && e.getValue().isEmpty())
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        if (!notRejected.isEmpty()) {
            String message = String.format("Items '%s' of process '%s' have not been rejected",
                    notRejected, execution.getProcessInstanceId());
            throw new ExternalProcessException(message);
        }
    }

    /**
     * Throws unless every received id is a key of the approval map; reviewResult only feeds the
     * message.
     */
    private void validateItemIdsPartOfProcess(final Collection<String> itemIdsReceived, final String reviewResult,
                                              final Set<String> itemIdsInProcess) {
        if (!itemIdsInProcess.containsAll(itemIdsReceived)) {
            String message = String.format("Cannot %s items '%s', they are not all part of process '%s'",
                    reviewResult, itemIdsReceived, execution.getProcessInstanceId());
            throw new ExternalProcessException(message);
        }
    }

}
