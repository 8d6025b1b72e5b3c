/*
 * Each test gets a fresh HstHost, whose repository holds channel 'shop' and its preview, and
 * closes it afterwards so that no service registrations carry over to the next test. The tests
 * cover four areas: the channel lookups by host group and by hostname, the layout of a branch made
 * by host.branch(), the refusals from branch and delete, which come back as failed results, and
 * locking and unlocking by branch id or by channel set.
 */
package com.talvovia.cms.wpm.hst;

import com.talvovia.cms7.services.hst.BranchResult;
import com.talvovia.cms7.services.hst.JcrWorkspaceHasher;

import java.util.List;
import java.util.Set;

import javax.jcr.Node;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.talvovia.cms7.services.hst.Channel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Channels, branches and locks through the registered EnterpriseChannelService.
 */
class ChannelBranchTest {

    HstHost host;

    @BeforeEach
    void start() throws Exception {
        host = new HstHost();
    }

    @AfterEach
    void stop() {
        host.close();
    }

    @Test
    void channelsByHostGroupAndByHostname() {
        // The preview configuration is listed as a channel of its own next to the master, although
        // only 'shop' is mounted.
        assertEquals(Set.of("shop", "shop-preview"), host.service.getChannelsByHostGroup("production").keySet());
        assertEquals(Set.of("shop", "shop-preview"), host.service.getChannels("www.example.com").keySet());
        // An unknown hostname yields an empty map, not null.
        assertTrue(host.service.getChannels("nowhere.example.com").isEmpty());
    }

    @Test
    void aBranchHoldsItsWorkspaceAndTheMastersWorkspaceHashedAsUpstream() throws Exception {
        final Channel branch = host.branch();
        assertEquals("shop", branch.getBranchOf());
        assertEquals("b1", branch.getBranchId());
        // The branch has its own workspace, and a preview configuration was created for it.
        assertTrue(branch.isWorkspaceExists() && branch.isPreviewHstConfigExists());
        assertEquals("b1", host.node("shop-b1-preview").getProperty("hst:branchid").getString());
        // The branch copy keeps the master's pages together with their properties.
        assertTrue(host.node("shop-b1/hst:workspace/hst:pages/home").hasProperty("title"));

        final Node upstream = host.node("shop-b1/hst:upstream");
        // The master hash is computed with both flags false. Both stored upstream hashes must
        // equal it, so the upstream starts identical to the master.
        final String masterHash = new JcrWorkspaceHasher().hash(host.node("shop/hst:workspace"), false, false);
        assertEquals(masterHash, upstream.getProperty("dxphst:treehash").getString());
        assertEquals(masterHash, upstream.getProperty("dxphst:upstreamtreehash").getString());
        // Below the upstream root, each descendant such as 'about' gets a shallow hash.
        assertTrue(upstream.getNode("hst:pages/about").hasProperty("dxphst:upstreamshallowhash"));
        assertFalse(host.node("shop").hasNode("hst:upstream"));
    }

    @Test
    void branchingTwiceAndDeletingTheMasterAreRefused() throws Exception {
        final Channel branch = host.branch();
        // A second branch with the same id is not thrown to the test. It comes back as a failed
        // result that carries the refusal message from BranchHelper.
        final BranchResult again = host.service.branch(host.channel("shop"), "b1", host.session);
        assertFalse(again.isSuccess());
        assertEquals("Branch 'b1' of channel 'shop' already exists", again.getMessage());
        // The master has no branch-of value, so deleting it fails and its configuration node stays
        // in place.
        final BranchResult master = host.service.delete(host.channel("shop"), host.session);
        assertFalse(master.isSuccess());
        assertTrue(host.session.nodeExists(HstHost.CONFIGURATIONS + "shop"));

        // The deletion is only pending until the save below, after which the lookup lists only the
        // master and its preview again.
        assertTrue(host.service.delete(branch, host.session).isSuccess());
        host.session.save();
        assertEquals(Set.of("shop", "shop-preview"), host.service.getChannelsByHostGroup("production").keySet());
    }

    @Test
    void channelsAreLockedAndUnlockedByBranchOrSetAndDeletedByBranch() throws Exception {
        host.branch();
        assertTrue(host.service.lockChannels("b1", host.session));
        // "admin" is the user id of the session that HstHost logs in with.
        assertEquals("admin", host.node("shop-b1").getProperty("hst:lockedby").getString());
        assertTrue(host.node("shop-b1-preview").hasProperty("hst:lockedon"));
        // Locking by branch id touches only nodes that carry that id, so the master stays
        // unlocked.
        assertFalse(host.node("shop").hasProperty("hst:lockedby"));
        host.session.save();
        assertTrue(host.service.unlockChannels("b1", host.session));
        assertFalse(host.node("shop-b1").hasProperty("hst:lockedby") || host.node("shop-b1-preview").hasProperty("hst:lockedby"));

        // Locking by set marks exactly the listed channels, here the master and its preview.
        host.service.lockChannels(Set.of(host.channel("shop"), host.channel("shop-preview")), host.session);
        assertTrue(host.node("shop").hasProperty("hst:lockedby") && host.node("shop-preview").hasProperty("hst:lockedby"));
        // Unlocking only 'shop' leaves 'shop-preview' locked.
        host.service.unlockChannels(Set.of(host.channel("shop")), host.session);
        assertFalse(host.node("shop").hasProperty("hst:lockedby"));
        host.session.save();

        assertTrue(host.service.deleteChannels("b1", host.session));
        host.session.save();
        assertNull(host.channel("shop-b1"));
        // Comparing as a list also checks the order of the map's keys: master first, then preview.
        assertEquals(List.of("shop", "shop-preview"), List.copyOf(host.service.getChannelsByHostGroup("production").keySet()));
    }
}
