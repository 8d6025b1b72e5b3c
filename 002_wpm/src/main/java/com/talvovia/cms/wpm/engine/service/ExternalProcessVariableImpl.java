/*
 * Holds the process instance id, name and value read once from a historic variable instance and
 * returns them from plain getters; the external process service builds one for each historic
 * variable whose value is not null.
 */
package com.talvovia.cms.wpm.engine.service;

import com.talvovia.cms7.services.bpm.ExternalProcessVariable;

import org.camunda.bpm.engine.history.HistoricVariableInstance;

/**
 * Implementation of {@link ExternalProcessVariable} backed by a {@link HistoricVariableInstance}.
 */
final class ExternalProcessVariableImpl implements ExternalProcessVariable {

    private final String processInstanceId;
    private final String name;
    private final Object value;

    /**
     * The getters never call back into the historic instance.
     */
    ExternalProcessVariableImpl(final HistoricVariableInstance v) {
        value = v.getValue();
        name = v.getName();
        processInstanceId = v.getProcessInstanceId();
    }

    @Override
    public String getProcessInstanceId() {
        return processInstanceId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Object getValue() {
        return value;
    }
}
