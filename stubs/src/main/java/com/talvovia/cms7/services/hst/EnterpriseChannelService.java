// Stand-in for the host CMS's services API: only the members the plug-ins call.
package com.talvovia.cms7.services.hst;

import com.talvovia.cms7.services.wpm.WpmWorkflowException;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Session;

import org.talvovia.cms7.services.hst.Channel;

public interface EnterpriseChannelService {

    @Deprecated
    Map<String, Channel> getChannels(String hostname);

    Map<String, Channel> getChannelsByHostGroup(String hostGroup);

    BranchResult branch(Channel source, String branchId, Session session);

    BranchResult delete(Channel branchChannel, Session session);

    MergeResult reintegrate(Channel branchChannel, List<MergeResult.Conflict> conflictsResolution, Session session);

    MergeResult update(Channel branchChannel, List<MergeResult.Conflict> conflictsResolution, Session session);

    boolean lockChannels(String branchId, Session session);

    void lockChannels(Set<Channel> channels, Session session) throws IllegalArgumentException, WpmWorkflowException;

    boolean unlockChannels(String branchId, Session session);

    void unlockChannels(Set<Channel> channels, Session session) throws IllegalArgumentException, WpmWorkflowException;

    boolean deleteChannels(String branchId, Session session);
}
