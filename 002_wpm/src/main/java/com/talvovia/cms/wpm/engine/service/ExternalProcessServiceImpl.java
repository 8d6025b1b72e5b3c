package com.talvovia.cms.wpm.engine.service;

import com.talvovia.cms7.services.bpm.ExternalProcessException;
import com.talvovia.cms7.services.bpm.ExternalProcessService;
import com.talvovia.cms7.services.bpm.ExternalProcessVariable;

import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.camunda.bpm.engine.HistoryService;
import org.camunda.bpm.engine.RuntimeService;
import org.camunda.bpm.engine.runtime.Execution;
import org.talvovia.cms7.services.HippoServiceRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the {@link ExternalProcessService} interface using the Camunda {@link RuntimeService} and
 * {@link HistoryService}. An instance of this class is registered in the hippo service
 * registry by the {@link #init()} method marked with the {@link PostConstruct} annotation, and
 * unregistered by the {@link #destroy()} method marked with the {@link PreDestroy} annotation.
 * See {@link ExternalServicesConfiguration} for usage.
 */
class ExternalProcessServiceImpl implements ExternalProcessService {

    private static final Logger log = LoggerFactory.getLogger(ExternalProcessServiceImpl.class);

    private final RuntimeService runtimeService;
    private final HistoryService historyService;

    ExternalProcessServiceImpl(final RuntimeService runtimeService, final HistoryService historyService) {
        this.runtimeService = runtimeService;
        this.historyService = historyService;
    }

    /**
     * Starts the process by calling {@link RuntimeService#startProcessInstanceByKey(String, String, Map)}.
     */
    @Override
    public String startProcess(final String processKey, final String businessKey, final Map<String, Object> variableMap) {
        // Logs the whole variable map at debug level, so values appear in debug logs.
        log.debug("Start process {} with variables {}", processKey, variableMap);
        return runtimeService
                .startProcessInstanceByKey(processKey, businessKey, variableMap)
                .getId();
    }

    /**
     * Sends the message to the running process by calling {@link RuntimeService#messageEventReceived(String, String, Map)}.
     * @throws ExternalProcessException when no execution of the process instance is subscribed to the message
     */
    @Override
    public void messageEventReceived(final String messageName, final String processInstanceId, final Map<String, Object> processVariables) {
        log.debug("Send message {} to process {} with variables {}", messageName, processInstanceId, processVariables);
        // The execution is looked up first so a missing subscription fails with
        // ExternalProcessException naming both the message and the instance; singleResult also
        // throws if more than one execution of the instance waits on this message.
        final Execution execution = runtimeService.createExecutionQuery()
                .processInstanceId(processInstanceId)
                .messageEventSubscriptionName(messageName)
                .singleResult();

        if (execution == null) {
            final String message = String.format("Cannot send message %s to process instance %s because the process " +
                    "instance cannot be found", messageName, processInstanceId);
            throw new ExternalProcessException(message);
        }

        // The message goes to the matched execution's id, not the process instance id, because the
        // subscription belongs to that execution.
        runtimeService.messageEventReceived(messageName, execution.getId(), processVariables);
    }

    /**
     * Queries the process variables by calling {@link HistoryService} and wraps them in an
     * {@link ExternalProcessVariableImpl}.
     */
    @Override
    public Stream<ExternalProcessVariable> getVariables(final Set<String> processInstanceIds) {
        // Reads history rather than runtime data, so variables of finished instances are returned
        // too; an empty id set yields an empty array for the query.
        return historyService
                .createHistoricVariableInstanceQuery()
                .processInstanceIdIn(processInstanceIds.toArray(new String[processInstanceIds.size()]))
                .list()
                .stream()
                .filter(v -> (v.getValue() != null)) // skip variables without a value
                .map(ExternalProcessVariableImpl::new);
    }

    /**
     * Registration happens only after construction and injection, so the registry never exposes an
     * instance whose engine services are unset.
     */
    @PostConstruct
    public void init() {
        HippoServiceRegistry.register(this, ExternalProcessService.class);
    }

    /**
     * Unregisters with the same instance and interface used in init, so the registry entry is
     * removed when the bean is destroyed.
     */
    @PreDestroy
    public void destroy() {
        HippoServiceRegistry.unregister(this, ExternalProcessService.class);
    }
}
