/*
 * Process delegate that starts a project review: it requests the START_REVIEW transition and then
 * seeds the review variables on the execution through ProjectReviewStateHandler.
 */
package com.talvovia.cms.wpm.engine.project;

import com.talvovia.cms.wpm.engine.AbstractLifeCycleTransitionAction;
import com.talvovia.cms7.services.wpm.WpmLifeCycleService;

import java.util.function.Supplier;

import org.camunda.bpm.engine.delegate.DelegateExecution;

import static com.talvovia.cms.wpm.engine.project.TransitionConstants.START_REVIEW;

final class InitializeProjectReviewStateAction extends AbstractLifeCycleTransitionAction {

    InitializeProjectReviewStateAction(final Supplier<WpmLifeCycleService> wpmLifeCycleServiceSupplier) {
        super(wpmLifeCycleServiceSupplier);
    }

    @Override
    public void execute(final DelegateExecution execution) throws Exception {
        // Runs before the state is seeded, so if the transition throws, no review variables are
        // written.
        transition(START_REVIEW, execution);
        new ProjectReviewStateHandler(execution).initialize();
    }
}
