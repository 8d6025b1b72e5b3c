// Stand-in for the host CMS's services API: only the members the plug-ins call.
package com.talvovia.cms7.services.wpm;

public interface WpmLifeCycleService {

    void transition(String transition, String businessKey, String processInstanceId) throws WpmIllegalStateException;
}
