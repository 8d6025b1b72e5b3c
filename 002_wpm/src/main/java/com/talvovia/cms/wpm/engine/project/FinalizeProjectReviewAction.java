/*
 * Process delegate for the end of a project review; it changes no review variables itself and only
 * requests the FINALIZE_REVIEW transition through the inherited lifecycle transition, using the
 * lifecycle service supplier passed to its constructor.
 */
package com.talvovia.cms.wpm.engine.project;

import com.talvovia.cms.wpm.engine.AbstractLifeCycleTransitionAction;
import com.talvovia.cms7.services.wpm.WpmLifeCycleService;

import java.util.function.Supplier;

import org.camunda.bpm.engine.delegate.DelegateExecution;

import static com.talvovia.cms.wpm.engine.project.TransitionConstants.FINALIZE_REVIEW;

final class FinalizeProjectReviewAction extends AbstractLifeCycleTransitionAction {

    FinalizeProjectReviewAction(final Supplier<WpmLifeCycleService> wpmLifeCycleServiceSupplier) {
        super(wpmLifeCycleServiceSupplier);
    }

    @Override
    public void execute(final DelegateExecution execution) throws Exception {
        transition(FINALIZE_REVIEW, execution);
    }
}
