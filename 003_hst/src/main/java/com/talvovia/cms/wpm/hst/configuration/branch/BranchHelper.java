/*
 * Works on JCR configuration nodes whose paths are derived from a channel's hst config path, and
 * leaves every change pending in the caller's session. createBranch copies the master and its
 * preview, marks both copies with the channel and branch ids, and adds a hashed upstream copy of
 * the master workspace. The lock, unlock and delete methods then reach those copies in one of two
 * ways: by the paths of given channels, or by a query on the branch id. Because that query sees
 * saved content, a new branch must be saved before it can be handled by its id.
 */
package com.talvovia.cms.wpm.hst.configuration.branch;

import com.talvovia.cms7.services.hst.WorkspaceHasher;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;

import org.hippoecm.hst.core.container.ContainerException;
import org.hippoecm.repository.util.JcrUtils;
import org.hippoecm.repository.util.NodeIterable;
import org.talvovia.cms7.services.HippoServiceRegistry;
import org.talvovia.cms7.services.hst.Channel;

/**
 * Creates, locks and deletes the configurations of branches. Branch 'b' of the channel with
 * configuration X is the configuration X-b with its preview X-b-preview, both marked with the id
 * of the channel it is a branch of and the branch id. X-b holds its own hst:workspace and, as
 * hst:upstream, a copy of the master's workspace at branch time hashed on both sides, so that a
 * later merge sees what changed on each side. Changes are left unsaved in the given session.
 */
public class BranchHelper {

    /**
     * Holds the id of the master channel; deleteBranch treats a channel without a branch-of value
     * as a master and refuses it.
     */
    static final String BRANCH_OF = "hst:branchof";
    static final String BRANCH_ID = "hst:branchid";
    static final String LOCKED_BY = "hst:lockedby";
    static final String LOCKED_ON = "hst:lockedon";

    public void createBranch(final Channel source, final String branchId, final Session session) throws RepositoryException, ContainerException {
        final String masterPath = source.getHstConfigPath();
        // For example, branch 'b1' of a master at /hst:hst/hst:configurations/shop becomes
        // .../shop-b1, and its preview becomes .../shop-b1-preview.
        final String branchPath = masterPath + "-" + branchId;
        // The check comes before any copy, so a refused branch leaves nothing half-copied and an
        // existing branch is never overwritten.
        if (session.nodeExists(branchPath)) {
            throw new ClientException(String.format("Branch '%s' of channel '%s' already exists", branchId, source.getId()));
        }
        // When the master has no preview configuration, the branch preview is copied from the
        // master itself, so each new branch gets a preview node.
        final String previewPath = session.nodeExists(masterPath + "-preview") ? masterPath + "-preview" : masterPath;
        // Both copies get the same two marks, which is what lets the branch-id query in
        // getConfigurations find the live and the preview configuration together.
        for (Node branch : new Node[]{JcrUtils.copy(session, masterPath, branchPath), JcrUtils.copy(session, previewPath, branchPath + "-preview")}) {
            branch.setProperty(BRANCH_OF, source.getId());
            branch.setProperty(BRANCH_ID, branchId);
        }
        // The upstream is taken from the live master, not its preview, and is placed inside the
        // branch configuration, so deleting the branch removes it as well.
        final Node upstream = JcrUtils.copy(session, masterPath + "/hst:workspace", branchPath + "/hst:upstream");
        // The hasher is looked up in the service registry on every call, so a WorkspaceHasher must
        // be registered before any branch is created.
        HippoServiceRegistry.getService(WorkspaceHasher.class).hash(upstream, true, true);
    }

    public void deleteBranch(final Channel branch, final Session session) throws RepositoryException {
        // Refused before anything is removed, so deleting a master changes nothing in the session.
        if (branch.getBranchOf() == null) {
            throw new ClientException(String.format("Channel '%s' is not a branch", branch.getId()));
        }
        // The live configuration is removed first; the preview is removed only when it exists, so
        // a branch without a preview still deletes cleanly.
        session.getNode(branch.getHstConfigPath()).remove();
        if (session.nodeExists(branch.getHstConfigPath() + "-preview")) {
            session.getNode(branch.getHstConfigPath() + "-preview").remove();
        }
    }

    public void lockChannels(final String branchId, final Session session) throws RepositoryException {
        for (Node configuration : getConfigurations(branchId, session)) {
            lock(configuration, session);
        }
    }

    public void lockChannels(final Set<Channel> channels, final Session session) throws RepositoryException {
        for (Channel channel : channels) {
            // The paths come straight from the channels. A channel without a configuration node
            // makes getNode throw, and the channels already handled stay locked in the session.
            lock(session.getNode(channel.getHstConfigPath()), session);
        }
    }

    public void unlockChannels(final String branchId, final Session session) throws RepositoryException {
        for (Node configuration : getConfigurations(branchId, session)) {
            unlock(configuration);
        }
    }

    public void unlockChannels(final Set<Channel> channels, final Session session) throws RepositoryException {
        for (Channel channel : channels) {
            unlock(session.getNode(channel.getHstConfigPath()));
        }
    }

    public void deleteChannels(final String branchId, final Session session) throws RepositoryException {
        for (Node configuration : getConfigurations(branchId, session)) {
            configuration.remove();
        }
    }

    private void lock(final Node configuration, final Session session) throws RepositoryException {
        // Locking overwrites any earlier lock, so a second lock replaces both the user and the
        // time.
        configuration.setProperty(LOCKED_BY, session.getUserID());
        configuration.setProperty(LOCKED_ON, Calendar.getInstance());
    }

    private void unlock(final Node configuration) throws RepositoryException {
        // Each property is removed only when present, so unlocking an unlocked node, or one that
        // holds just one of the two properties, does not fail.
        for (String name : new String[]{LOCKED_BY, LOCKED_ON}) {
            if (configuration.hasProperty(name)) {
                configuration.getProperty(name).remove();
            }
        }
    }

    /**
     * The saved live and preview configurations of a branch.
     */
    private List<Node> getConfigurations(final String branchId, final Session session) throws RepositoryException {
        // The query runs over nt:base, so it matches any node that carries the branch id, both the
        // live and the preview configuration. The id is bound as a value, so quotes in it cannot
        // break the query text.
        final Query query = session.getWorkspace().getQueryManager().createQuery(
                "SELECT * FROM [nt:base] WHERE [" + BRANCH_ID + "] = $branchId", Query.JCR_SQL2);
        query.bindValue("branchId", session.getValueFactory().createValue(branchId));
        final List<Node> configurations = new ArrayList<>();
        // The nodes are collected into a list before callers remove them, so removing nodes does
        // not disturb the query's iterator.
        for (Node configuration : new NodeIterable(query.execute().getNodes())) {
            configurations.add(configuration);
        }
        return configurations;
    }
}
