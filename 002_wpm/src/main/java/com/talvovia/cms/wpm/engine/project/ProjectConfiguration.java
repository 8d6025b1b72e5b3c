/*
 * Spring configuration that exposes the review delegates as beans so a process can reference them
 * by name. It imports ExternalServicesConfiguration and hands one injected lifecycle service
 * supplier to every transition action it builds; the update action gets none.
 */
package com.talvovia.cms.wpm.engine.project;

import com.talvovia.cms.wpm.engine.service.ExternalServicesConfiguration;
import com.talvovia.cms7.services.wpm.WpmLifeCycleService;

import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({ExternalServicesConfiguration.class})
public class ProjectConfiguration {

    @Autowired
    private Supplier<WpmLifeCycleService> wpmLifeCycleServiceSupplier;

    @Bean
    public InitializeProjectReviewStateAction initializeProjectReviewStateAction() {
        return new InitializeProjectReviewStateAction(wpmLifeCycleServiceSupplier);
    }

    @Bean
    public FinalizeProjectReviewAction finalizeProjectReviewAction() {
        return new FinalizeProjectReviewAction(wpmLifeCycleServiceSupplier);
    }

    @Bean
    public UpdateProjectReviewStateAction updateProjectReviewStateAction() {
        // Takes no supplier because it only edits review variables and never requests a
        // transition.
        return new UpdateProjectReviewStateAction();
    }

    // Registers a second FinalizeProjectReviewAction instance under the bean name
    // approveProjectAction, so this name also leads to the FINALIZE_REVIEW transition.
    @Bean
    public FinalizeProjectReviewAction approveProjectAction() {
        return new FinalizeProjectReviewAction(wpmLifeCycleServiceSupplier);
    }

    @Bean
    CancelProjectReviewAction cancelProjectReviewAction() {
        return new CancelProjectReviewAction(wpmLifeCycleServiceSupplier);
    }
}
