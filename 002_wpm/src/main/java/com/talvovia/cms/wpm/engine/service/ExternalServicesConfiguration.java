/*
 * Builds the external process service bean from the Camunda runtime and history services made
 * available by the imported engine configurations, and exposes a supplier for the WPM life-cycle
 * service. Spring injects both engine services into the fields before the bean method runs, and
 * the built service then registers itself in the service registry on post-construct.
 */
package com.talvovia.cms.wpm.engine.service;

import com.talvovia.cms.wpm.engine.CamundaConfiguration;
import com.talvovia.cms7.services.bpm.ExternalProcessException;
import com.talvovia.cms7.services.bpm.ExternalProcessService;
import com.talvovia.cms7.services.wpm.WpmLifeCycleService;

import java.util.Optional;
import java.util.function.Supplier;

import org.camunda.bpm.engine.HistoryService;
import org.camunda.bpm.engine.RuntimeService;
import org.camunda.bpm.engine.spring.SpringProcessEngineServicesConfiguration;
import org.talvovia.cms7.services.HippoServiceRegistry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({CamundaConfiguration.class, SpringProcessEngineServicesConfiguration.class})
public class ExternalServicesConfiguration {

    @Autowired
    private RuntimeService runtimeService;

    @Autowired
    private HistoryService historyService;

    @Bean
    public ExternalProcessService bpmRuntimeService() {
        return new ExternalProcessServiceImpl(runtimeService, historyService);
    }

    /**
     * Gets a {@link Supplier} for lazy initialization of the {@link WpmLifeCycleService}.
     * This Supplier lazily resolves WpmLifeCycleService from the HippoServiceRegistry and throws an
     * {@link ExternalProcessException} when no WpmLifeCycleService is registered.
     */
    @Bean
    public Supplier<WpmLifeCycleService> wpmLifeCycleServiceSupplier() {
        // The registry is queried on every get call, so a life-cycle service registered later is
        // still found, while a missing one fails only at call time with an
        // ExternalProcessException.
        return () -> Optional
                .ofNullable(HippoServiceRegistry.getService(WpmLifeCycleService.class))
                .orElseThrow(() -> new ExternalProcessException("Cannot get " + WpmLifeCycleService.class.getSimpleName() + " from the hippo service registry"));
    }
}
