/*
 * Drives the projectReview process through the ExternalProcessService of one WpmHost on H2,
 * started before the first test and closed after the last. The helpers start an instance with a
 * requester, a number of required accepts and item ids. They also send "review" messages carrying
 * a user, a result and item ids, and read an instance's variables as a name-to-value map.
 * host.transitions collects each transition name with its process key; it is cleared before each
 * test, so every test sees only its own transitions.
 */
package com.talvovia.cms.wpm;

import com.talvovia.cms7.services.bpm.ExternalProcessException;
import com.talvovia.cms7.services.bpm.ExternalProcessService;
import com.talvovia.cms7.services.bpm.ExternalProcessVariable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The deployed project review process, driven through the registered ExternalProcessService.
 */
class ProjectReviewTest {

    /**
     * These are shared by all tests, so each test starts its instance under its own key, p1 to p5.
     */
    static WpmHost host;
    static ExternalProcessService service;

    @BeforeAll
    static void startEngine() {
        host = new WpmHost(WpmHost.H2);
        service = host.start();
    }

    @AfterAll
    static void stopEngine() {
        host.close();
    }

    @BeforeEach
    void clearTransitions() {
        host.transitions.clear();
    }

    static String start(final String key, final int requiredAccepts, final String... itemIds) {
        return service.startProcess("projectReview", key, new HashMap<>(Map.of("userId", "requester",
                "requiredAccepts", requiredAccepts, "itemIds", List.of(itemIds))));
    }

    static void review(final String id, final String userId, final String result, final String... itemIds) {
        service.messageEventReceived("review", id, Map.of("userId", userId, "reviewResult", result, "itemIds", List.of(itemIds)));
    }

    static Map<String, Object> state(final String id) {
        return service.getVariables(Set.of(id))
                .collect(Collectors.toMap(ExternalProcessVariable::getName, ExternalProcessVariable::getValue));
    }

    @Test
    void twoApproversCompleteTheReview() {
        // With two required accepts, item b has only alice's approval after bob approves a, so the
        // review stays open. Bob's approval of b completes it and fires FINALIZE_REVIEW; after
        // that, a further review is refused.
        final String id = start("p1", 2, "a", "b");
        review(id, "alice", "APPROVE_ITEMS", "a", "b");
        review(id, "bob", "APPROVE_ITEMS", "a");
        assertEquals(false, state(id).get("reviewCompleted"));
        assertEquals(Map.of("a", Set.of("alice", "bob"), "b", Set.of("alice")), state(id).get("itemApprovalMap"));
        review(id, "bob", "APPROVE_ITEMS", "b");

        assertEquals(true, state(id).get("reviewCompleted"));
        assertEquals("requester", state(id).get("requesterUserId"));
        assertEquals(List.of("START_REVIEW p1", "FINALIZE_REVIEW p1"), host.transitions);
        assertThrows(ExternalProcessException.class, () -> review(id, "carol", "APPROVE_ITEMS", "a"));
    }

    @Test
    void noRequiredAcceptsFinalizesAtOnceUnderTheMappedName() {
        // Zero required accepts completes the review at start, and transitionMap renames
        // FINALIZE_REVIEW to PUBLISH_PROJECT.
        final Map<String, Object> variables = new HashMap<>(Map.of("userId", "requester", "requiredAccepts", 0,
                "itemIds", List.of("a"), "transitionMap", new HashMap<>(Map.of("FINALIZE_REVIEW", "PUBLISH_PROJECT"))));
        service.startProcess("projectReview", "p2", variables);
        assertEquals(List.of("START_REVIEW p2", "PUBLISH_PROJECT p2"), host.transitions);
    }

    @Test
    void cancelRecordsTheCanceller() {
        final String id = start("p3", 1, "a");
        // A "cancel" message needs only the user, who is then recorded as the canceller.
        service.messageEventReceived("cancel", id, Map.of("userId", "carol"));
        assertEquals("carol", state(id).get("cancellerUserId"));
        assertEquals(true, state(id).get("reviewCancelled"));
        assertEquals(List.of("START_REVIEW p3", "CANCEL_REVIEW p3"), host.transitions);
    }

    @Test
    void rejectedItemsAreResetOrRemoved() {
        // The rejection map lists every item, with an empty set where no one has rejected it.
        // RESET_ITEMS clears b's rejection. REMOVE_ITEMS after a second rejection drops b
        // altogether, leaving a with alice's approval, which is enough for one required accept, so
        // the review completes.
        final String id = start("p4", 1, "a", "b");
        review(id, "alice", "APPROVE_ITEMS", "a");
        review(id, "bob", "REJECT_ITEMS", "b");
        assertEquals(Map.of("a", Set.of(), "b", Set.of("bob")), state(id).get("itemRejectionMap"));
        review(id, "bob", "RESET_ITEMS", "b");
        assertEquals(Map.of("a", Set.of(), "b", Set.of()), state(id).get("itemRejectionMap"));
        review(id, "bob", "REJECT_ITEMS", "b");
        review(id, "bob", "REMOVE_ITEMS", "b");

        assertEquals(Map.of("a", Set.of("alice")), state(id).get("itemApprovalMap"));
        assertEquals(true, state(id).get("reviewCompleted"));
        assertEquals(List.of("START_REVIEW p4", "FINALIZE_REVIEW p4"), host.transitions);
    }

    @Test
    void refusedStepsReachTheSenderAndLeaveTheReviewWaiting() {
        // Each refused message throws ExternalProcessException naming its reason: a already has
        // two approvals, b has a rejection, and z is not an item. The unchanged state and the
        // absence of any new transition show that refused steps change nothing, and bob's reset of
        // b still works afterwards.
        final String id = start("p5", 2, "a", "b", "c");
        review(id, "alice", "APPROVE_ITEMS", "a", "c");
        review(id, "bob", "APPROVE_ITEMS", "a");
        review(id, "bob", "REJECT_ITEMS", "b");
        final Map<String, Object> before = state(id);

        assertRefused("not all part of process", () -> review(id, "alice", "APPROVE_ITEMS", "a", "z"));
        assertRefused("already been approved by alice", () -> review(id, "alice", "APPROVE_ITEMS", "c"));
        assertRefused("have already been approved", () -> review(id, "carol", "APPROVE_ITEMS", "a"));
        assertRefused("have already been rejected", () -> review(id, "carol", "APPROVE_ITEMS", "b"));
        assertRefused("have not been rejected", () -> review(id, "carol", "RESET_ITEMS", "a"));
        assertRefused("At least one itemId is required", () -> review(id, "carol", "REMOVE_ITEMS"));

        assertEquals(before, state(id));
        review(id, "bob", "RESET_ITEMS", "b");
        assertEquals(Map.of("a", Set.of("alice", "bob"), "b", Set.of(), "c", Set.of("alice")), state(id).get("itemApprovalMap"));
        assertEquals(List.of("START_REVIEW p5"), host.transitions);
    }

    /**
     * Passes only when the step throws ExternalProcessException and its message contains reason;
     * otherwise that message becomes the failure text.
     */
    static void assertRefused(final String reason, final Runnable step) {
        final ExternalProcessException e = assertThrows(ExternalProcessException.class, step::run);
        assertTrue(e.getMessage().contains(reason), e.getMessage());
    }
}
