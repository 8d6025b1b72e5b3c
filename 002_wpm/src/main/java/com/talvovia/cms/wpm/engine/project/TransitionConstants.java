/*
 * String names for the review: the first three go to the lifecycle transition calls, the other
 * four are reviewResult values that updateState switches on.
 */
package com.talvovia.cms.wpm.engine.project;

final class TransitionConstants {

    static final String START_REVIEW = "START_REVIEW";
    static final String CANCEL_REVIEW = "CANCEL_REVIEW";
    static final String FINALIZE_REVIEW = "FINALIZE_REVIEW";

    static final String REJECT_ITEMS = "REJECT_ITEMS";
    static final String APPROVE_ITEMS = "APPROVE_ITEMS";
    static final String RESET_ITEMS = "RESET_ITEMS";
    static final String REMOVE_ITEMS = "REMOVE_ITEMS";

    private TransitionConstants() {}
}
