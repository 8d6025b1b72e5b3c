/*
 * Starts the workflow engine the way the CMS does, then drives project reviews through it. A
 * Spring context gets the DataSource as a bean before it scans and refreshes. The lifecycle
 * listener and LockManager are then put into HippoServiceRegistry, and the run stops unless an
 * ExternalProcessService appears there. For each review in the input, main starts a projectReview
 * process, sends each step as a message event and prints the review variables after the start and
 * after every step.
 */
package com.talvovia.cms.examples;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvovia.cms7.services.bpm.ExternalProcessException;
import com.talvovia.cms7.services.bpm.ExternalProcessService;
import com.talvovia.cms7.services.bpm.ExternalProcessVariable;
import com.talvovia.cms7.services.wpm.WpmLifeCycleService;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.talvovia.cms7.services.HippoServiceRegistry;
import org.talvovia.cms7.services.lock.LockManager;

/**
 * Does the CMS's part for the workflow engine: a Spring context holding the DataSource that scans
 * com.talvovia.cms.wpm.bootstrap, a WpmLifeCycleService that prints each transition and a
 * LockManager registered in the service registry, which starts the engine. Then it runs the
 * project reviews of the input file through the registered ExternalProcessService.
 * <p>
 * Usage: WpmExample &lt;jdbcUrl&gt; &lt;user&gt; [&lt;password&gt;] &lt;reviews.json&gt;
 */
public class WpmExample {

    /**
     * Names of the process variables that printState keeps; all other variables are left out of
     * the printed state.
     */
    private static final List<String> STATE = List.of("itemApprovalMap", "itemRejectionMap", "reviewCompleted",
            "reviewCancelled", "cancellerUserId");

    public static void main(final String[] args) throws Exception {
        if (args.length < 3 || args.length > 4) {
            System.err.println("Usage: WpmExample <jdbcUrl> <user> [<password>] <reviews.json>");
            System.exit(2);
        }
        final ObjectMapper mapper = new ObjectMapper();
        final JsonNode input = mapper.readTree(new File(args[args.length - 1]));
        // The password is the third argument only when four are given, otherwise empty; the input
        // file is always last.
        final DataSource dataSource = new DriverManagerDataSource(args[0], args[1], args.length == 4 ? args[2] : "");

        final AnnotationConfigApplicationContext cms = new AnnotationConfigApplicationContext();
        // The DataSource bean must be registered and the package scanned before refresh, which
        // creates the context's beans.
        cms.registerBean(DataSource.class, () -> dataSource);
        cms.scan("com.talvovia.cms.wpm.bootstrap");
        cms.refresh();

        // Each lifecycle transition is printed with its business key and process instance id, so
        // these lines interleave with the review output.
        HippoServiceRegistry.register((WpmLifeCycleService) (transition, businessKey, processInstanceId) ->
                System.out.printf("  transition %s of %s (process %s)%n", transition, businessKey, processInstanceId),
                WpmLifeCycleService.class);
        HippoServiceRegistry.register(new LockManager(), LockManager.class);

        final ExternalProcessService processService = HippoServiceRegistry.getService(ExternalProcessService.class);
        // Without a registered ExternalProcessService, the run exits with status 1.
        if (processService == null) {
            System.out.println("engine NOT started: no ExternalProcessService registered");
            System.exit(1);
        }
        System.out.println("engine started, ExternalProcessService registered");
        // The Flyway history table is queried only for URLs not starting with jdbc:h2, ordered by
        // installed_rank.
        if (!args[0].startsWith("jdbc:h2")) {
            System.out.println("Flyway schema history:");
            new JdbcTemplate(dataSource).queryForList("SELECT version, description, type, success FROM flyway_schema_history ORDER BY installed_rank")
                    .forEach(row -> System.out.println("  " + row));
        }

        for (JsonNode review : input.path("reviews")) {
            // A TreeMap makes the variables print sorted by name.
            final Map<String, Object> variables = new TreeMap<>();
            variables.put("userId", review.path("userId").asText());
            variables.put("requiredAccepts", review.path("requiredAccepts").asInt());
            variables.put("itemIds", mapper.convertValue(review.path("itemIds"), List.class));
            // transitionMap is optional and copied into a TreeMap, so a review without it starts
            // with no such variable.
            if (review.has("transitionMap")) {
                variables.put("transitionMap", new TreeMap<>(mapper.convertValue(review.path("transitionMap"), Map.class)));
            }
            final String businessKey = review.path("businessKey").asText();
            System.out.printf("%nstart review %s with %s%n", businessKey, variables);
            // Each review starts its own projectReview process, and its instance id ties every
            // later message and state read to that process.
            final String processInstanceId = processService.startProcess("projectReview", businessKey, variables);
            printState(processService, processInstanceId);

            for (JsonNode step : review.path("steps")) {
                // A step without a message field sends review.
                final String message = step.path("message").asText("review");
                final Map<String, Object> stepVariables = new TreeMap<>();
                stepVariables.put("userId", step.path("userId").asText());
                if (step.has("reviewResult")) {
                    stepVariables.put("reviewResult", step.path("reviewResult").asText());
                }
                if (step.has("itemIds")) {
                    stepVariables.put("itemIds", mapper.convertValue(step.path("itemIds"), List.class));
                }
                System.out.printf("message '%s' with %s%n", message, stepVariables);
                // A refused message is printed and the loop goes on, so later steps still run
                // against the same process.
                try {
                    processService.messageEventReceived(message, processInstanceId, stepVariables);
                } catch (ExternalProcessException e) {
                    System.out.println("  refused: " + e.getMessage());
                }
                printState(processService, processInstanceId);
            }
        }
        // Exits explicitly; the Spring context is never closed.
        System.exit(0);
    }

    private static void printState(final ExternalProcessService processService, final String processInstanceId) {
        // Reads this one instance's variables and keeps those named in STATE; on a repeated name
        // the later value wins, and the TreeMap sorts the printed state by name.
        final Map<String, Object> state = processService.getVariables(Collections.singleton(processInstanceId))
                .filter(variable -> STATE.contains(variable.getName()))
                .collect(Collectors.toMap(ExternalProcessVariable::getName, ExternalProcessVariable::getValue, (a, b) -> b, TreeMap::new));
        System.out.println("  state " + state);
    }
}
