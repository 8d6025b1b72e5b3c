// Stand-in for the host CMS's services API: only the members the plug-ins call.
package com.talvovia.cms7.services.bpm;

import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public interface ExternalProcessService {

    String startProcess(String processKey, String businessKey, Map<String, Object> variableMap);

    void messageEventReceived(String messageName, String processInstanceId, Map<String, Object> processVariables);

    Stream<ExternalProcessVariable> getVariables(Set<String> processInstanceIds);
}
