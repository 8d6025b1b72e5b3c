/*
 * Process delegate that cancels a project review: it first marks the execution's review state as
 * cancelled and records who cancelled, then requests the CANCEL_REVIEW transition through the
 * inherited lifecycle transition with the same execution.
 */
package com.talvovia.cms.wpm.engine.project;

import com.talvovia.cms.wpm.engine.AbstractLifeCycleTransitionAction;
import com.talvovia.cms7.services.wpm.WpmLifeCycleService;

import java.util.function.Supplier;

import org.camunda.bpm.engine.delegate.DelegateExecution;

import static com.talvovia.cms.wpm.engine.project.TransitionConstants.CANCEL_REVIEW;

final class CancelProjectReviewAction extends AbstractLifeCycleTransitionAction {

    CancelProjectReviewAction(final Supplier<WpmLifeCycleService> wpmLifeCycleServiceSupplier) {
        super(wpmLifeCycleServiceSupplier);
    }

    @Override
    public void execute(final DelegateExecution execution) throws Exception {
        new ProjectReviewStateHandler(execution).cancelReview();

        transition(CANCEL_REVIEW, execution);
    }
}
