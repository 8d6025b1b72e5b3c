// Stand-in for the host CMS's services API: only the members the plug-ins call.
package com.talvovia.cms7.services.bpm;

public interface ExternalProcessVariable {

    String getProcessInstanceId();

    String getName();

    Object getValue();
}
