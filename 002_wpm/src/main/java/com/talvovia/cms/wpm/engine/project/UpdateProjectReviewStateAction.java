/*
 * Process delegate that applies one review action to the execution's variables through
 * ProjectReviewStateHandler.updateState, requesting no lifecycle transition.
 */
package com.talvovia.cms.wpm.engine.project;

import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.camunda.bpm.engine.delegate.JavaDelegate;

final class UpdateProjectReviewStateAction implements JavaDelegate {

    @Override
    public void execute(final DelegateExecution execution) {
        new ProjectReviewStateHandler(execution).updateState();
    }
}
