package com.talvovia.cms.wpm.engine;

import com.talvovia.cms7.services.wpm.WpmIllegalStateException;
import com.talvovia.cms7.services.wpm.WpmLifeCycleService;

import java.util.Collections;
import java.util.Map;
import java.util.function.Supplier;

import org.camunda.bpm.engine.delegate.DelegateExecution;
import org.camunda.bpm.engine.delegate.JavaDelegate;

/**
 * {@link JavaDelegate} acting as a base class for actions that perform transitions through the {@link WpmLifeCycleService}
 * as part of a Camunda {@link DelegateExecution}. The transition is effectuated through
 * {@link WpmLifeCycleService#transition(String, String, String)} using the business key and process instance id of
 * the execution.
 */
public abstract class AbstractLifeCycleTransitionAction implements JavaDelegate {

    private final Supplier<WpmLifeCycleService> wpmLifeCycleServiceSupplier;

    /**
     * A supplier is kept instead of a service instance so the service is looked up at each
     * transition rather than when the delegate is built.
     */
    public AbstractLifeCycleTransitionAction(final Supplier<WpmLifeCycleService> wpmLifeCycleServiceSupplier) {
        this.wpmLifeCycleServiceSupplier = wpmLifeCycleServiceSupplier;
    }

    /**
     * Both the process instance id and the business key come from the process instance of the
     * execution, so subprocess executions report the same key.
     */
    protected final void transition(final String transition, final DelegateExecution execution) throws WpmIllegalStateException {
        final String processInstanceId = execution.getProcessInstanceId();
        final String businessKey = execution.getProcessInstance().getBusinessKey();

        // The optional transitionMap process variable allows renaming a transition
        final String actualTransition = getTransitionMap(execution).getOrDefault(transition, transition);

        // A transition with no entry in transitionMap passes through under its own name.
        wpmLifeCycleServiceSupplier.get().transition(actualTransition, businessKey, processInstanceId);
    }

    private Map<String, String> getTransitionMap(final DelegateExecution execution) {
        // The cast is unchecked: a transitionMap variable holding non-String values only fails
        // later, where a value is used as a String.
        return (Map<String, String>) execution.getVariablesTyped().getOrDefault("transitionMap", Collections.emptyMap());
    }
}
