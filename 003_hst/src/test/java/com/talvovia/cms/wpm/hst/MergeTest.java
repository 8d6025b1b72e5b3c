/*
 * Exercises merging between master 'shop' and branch 'b1', which each test creates and saves
 * first. Reintegrate carries branch edits to the live master and its preview, and update carries
 * master edits to the branch and its preview. Both go through the registered
 * EnterpriseChannelService, and the tests check the reported merge items and conflicts, and the
 * resolution round trip with overwrite. The remaining tests post channel events to check the live
 * rehash, call the two order-merger beans from the plug-in context directly, and read the
 * path-hash log at full and limited depth.
 */
package com.talvovia.cms.wpm.hst;

import com.talvovia.cms.wpm.hst.configuration.branch.order.JcrNodeOrderMerger;
import com.talvovia.cms.wpm.hst.configuration.branch.util.PathHashLoggerUtils;
import com.talvovia.cms7.services.hst.JcrWorkspaceHasher;
import com.talvovia.cms7.services.hst.MergeResult;
import com.talvovia.cms7.services.hst.MergeResult.Conflict;
import com.talvovia.cms7.services.hst.MergeResult.MergeItem;
import com.talvovia.cms7.services.hst.MergeResult.MergeType;
import com.talvovia.cms7.services.hst.MergeResult.Target;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;

import org.hippoecm.hst.configuration.hosting.Mount;
import org.hippoecm.hst.configuration.site.HstSite;
import org.hippoecm.hst.core.request.HstRequestContext;
import org.hippoecm.hst.pagecomposer.jaxrs.api.ChannelEvent;
import org.hippoecm.hst.pagecomposer.jaxrs.api.ChannelEventListenerRegistry;
import org.hippoecm.repository.util.NodeIterable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.talvovia.cms7.services.hst.Channel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Reintegrating and updating branch 'b1' of 'shop' through the registered EnterpriseChannelService,
 * the rehash on channel events, the node order mergers and the hash log.
 */
class MergeTest {

    /**
     * The path is relative to a configuration root, in the same form used by merge items and
     * conflicts.
     */
    static final String PAGES = "hst:workspace/hst:pages";

    HstHost host;
    Channel branch;

    @BeforeEach
    void start() throws Exception {
        host = new HstHost();
        // Each test starts from a saved branch, so its upstream matches the master before the test
        // makes any edits.
        branch = host.branch();
    }

    @AfterEach
    void stop() {
        host.close();
    }

    /** Saves the merge when it succeeded and drops it when not, as the channel manager does. */
    MergeResult reintegrate(final List<Conflict> resolution) throws Exception {
        final MergeResult result = host.service.reintegrate(branch, resolution, host.session);
        if (result.isSuccess()) {
            // A successful merge is saved at once so that later reads and merges see it.
            host.session.save();
        } else {
            // refresh(false) drops every pending change from the failed merge, leaving the
            // repository as it was before the call.
            host.session.refresh(false);
        }
        return result;
    }

    List<String> children(final String path) throws Exception {
        return names(host.node(path));
    }

    static List<String> names(final Node node) throws Exception {
        final List<String> names = new ArrayList<>();
        // Names are returned in child order, so the list comparisons also check the ordering.
        for (Node child : new NodeIterable(node.getNodes())) {
            names.add(child.getName());
        }
        return names;
    }

    String title(final String path) throws Exception {
        return host.node(path).getProperty("title").getString();
    }

    /**
     * Starting from home, about, contact: adding sale gives home, about, contact, sale; removing
     * contact gives home, about, sale; moving about before home gives about, home, sale.
     */
    void edit(final String workspace) throws Exception {
        final Node pages = host.node(workspace + "/hst:pages");
        pages.getNode("home").setProperty("title", "changed");
        pages.addNode("sale").addNode("banner").setProperty("image", "sun.png");
        pages.getNode("contact").remove();
        pages.orderBefore("about", "home");
        host.session.save();
    }

    /**
     * One item for each change kind that edit makes, all with Target.BOTH.
     */
    static Set<MergeItem> allFourKinds() {
        return Set.of(new MergeItem(PAGES + "/home", MergeType.PROPERTIES_CHANGE, Target.BOTH),
                new MergeItem(PAGES + "/sale", MergeType.NODE_ADD, Target.BOTH),
                new MergeItem(PAGES + "/contact", MergeType.NODE_DELETE, Target.BOTH),
                new MergeItem(PAGES, MergeType.NODE_REORDER, Target.BOTH));
    }

    @Test
    void reintegrateCarriesTheBranchChangesToLiveAndPreview() throws Exception {
        edit("shop-b1/hst:workspace");
        final MergeResult result = reintegrate(List.of());
        assertTrue(result.isSuccess(), result.getMessage());
        // An exact set comparison, so a merge that reported any extra item would fail this test.
        assertEquals(allFourKinds(), result.getMerges());
        for (String master : new String[]{"shop/", "shop-preview/"}) {
            assertEquals(List.of("about", "home", "sale"), children(master + PAGES));
            assertEquals("changed", title(master + PAGES + "/home"));
            assertEquals("sun.png", host.node(master + PAGES + "/sale/banner").getProperty("image").getString());
        }
        // Hash properties kept on the branch side are not copied into the master's pages.
        assertFalse(host.node("shop/" + PAGES + "/home").hasProperty("dxphst:treehash"));
        // Reintegrating again right away finds nothing left to merge.
        assertEquals("No changes between branches.", reintegrate(List.of()).getMessage());
    }

    @Test
    void updateCarriesTheMasterChangesToTheBranch() throws Exception {
        edit("shop/hst:workspace");
        // Saved without checking the result because the next assertion requires it to have
        // succeeded.
        final MergeResult result = host.service.update(branch, List.of(), host.session);
        host.session.save();
        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals(allFourKinds(), result.getMerges());
        for (String target : new String[]{"shop-b1/", "shop-b1-preview/"}) {
            assertEquals(List.of("about", "home", "sale"), children(target + PAGES));
            assertEquals("changed", title(target + PAGES + "/home"));
        }
        assertEquals("No changes between branches.", host.service.update(branch, List.of(), host.session).getMessage());
    }

    @Test
    void aPropertyThatTurnsSingleOrMultiValuedIsReplaced() throws Exception {
        final Node home = host.node("shop-b1/" + PAGES + "/home");
        // JCR does not let setProperty change whether an existing property is multi-valued, so the
        // old property is removed first in both cases.
        home.getProperty("title").remove();
        home.setProperty("title", new String[]{"home", "start"});
        final Node menu = host.node("shop-b1/hst:workspace/hst:sitemenus/main");
        menu.getProperty("items").remove();
        menu.setProperty("items", "home");
        host.session.save();

        final MergeResult result = reintegrate(List.of());
        assertTrue(result.isSuccess(), result.getMessage());
        for (String master : new String[]{"shop/", "shop-preview/"}) {
            // The master's title turns multi-valued with two values, and the menu's items turn
            // single-valued.
            assertEquals(2, host.node(master + PAGES + "/home").getProperty("title").getValues().length);
            assertEquals("home", host.node(master + "hst:workspace/hst:sitemenus/main").getProperty("items").getString());
        }
    }

    @Test
    void aConflictIsReportedAndAppliedOnlyWhenResentWithOverwrite() throws Exception {
        // The 'about' title changes on both sides; the 'home' title changes only on the branch.
        host.node("shop/" + PAGES + "/about").setProperty("title", "master");
        host.node("shop-b1/" + PAGES + "/about").setProperty("title", "branch");
        host.node("shop-b1/" + PAGES + "/home").setProperty("title", "branch");
        host.session.save();

        final MergeResult conflict = reintegrate(new ArrayList<>());
        assertFalse(conflict.isSuccess());
        // Only 'about' conflicts, because 'home' changed on just one side.
        assertEquals(Set.of(new Conflict(PAGES + "/about", Target.LIVE, true)), conflict.getConflicts());
        // The helper refreshed after the failure, so neither title reached the master.
        assertEquals("master", title("shop/" + PAGES + "/about"));
        assertEquals("home", title("shop/" + PAGES + "/home"));

        final List<Conflict> resolution = new ArrayList<>(conflict.getConflicts());
        // The service is called directly with the reported conflicts, whose overwrite flag is
        // unset. The merge then succeeds, skips 'about', applies 'home' and still lists the one
        // conflict.
        final MergeResult skipped = host.service.reintegrate(branch, resolution, host.session);
        assertTrue(skipped.isSuccess(), skipped.getMessage());
        assertEquals("master", title("shop/" + PAGES + "/about"));
        assertEquals("branch", title("shop/" + PAGES + "/home"));
        assertEquals(1, skipped.getConflicts().size());
        // The direct call bypassed the helper, so its unsaved changes are dropped here before the
        // next attempt.
        host.session.refresh(false);

        // The same conflict object, resent with overwrite set.
        resolution.get(0).setOverwrite(true);
        final MergeResult overwritten = reintegrate(resolution);
        assertTrue(overwritten.isSuccess(), overwritten.getMessage());
        // The forced change shows up as a merge item whose fourth argument is true.
        assertTrue(overwritten.getMerges().contains(new MergeItem(PAGES + "/about", MergeType.PROPERTIES_CHANGE, Target.LIVE, true)));
        assertEquals("branch", title("shop/" + PAGES + "/about"));
        assertEquals("branch", title("shop-preview/" + PAGES + "/about"));
    }

    @Test
    void aDeletionOrAnAdditionThatMeetsAChangedTargetIsAConflict() throws Exception {
        // Two kinds of clash: 'contact' is deleted on the branch but retitled on the master, and
        // 'news' is added on both sides with different titles.
        host.node("shop-b1/" + PAGES + "/contact").remove();
        host.node("shop-b1/" + PAGES).addNode("news").setProperty("title", "branch news");
        host.node("shop/" + PAGES + "/contact").setProperty("title", "new contact");
        host.node("shop/" + PAGES).addNode("news").setProperty("title", "master news");
        host.session.save();

        final MergeResult result = reintegrate(List.of());
        assertFalse(result.isSuccess());
        assertEquals(Set.of(new Conflict(PAGES + "/contact", Target.LIVE, true), new Conflict(PAGES + "/news", Target.LIVE, true)),
                result.getConflicts());
    }

    @Test
    void aChannelThatIsNoBranchOrHasAnUnknownMountOrUpstreamFails() throws Exception {
        assertEquals("Reintegrate should be invoked with a branch channel and not master channel",
                host.service.reintegrate(host.channel("shop"), List.of(), host.session).getMessage());
        // setMountId changes only this Channel object. It is restored below so that the next call
        // gets past the mount lookup and reaches the branch-of check.
        branch.setMountId("nope");
        assertEquals("Cannot find mount with id 'nope'", host.service.update(branch, List.of(), host.session).getMessage());
        branch.setMountId("shop-mount");
        branch.setBranchOf("gone");
        final MergeResult result = host.service.reintegrate(branch, List.of(), host.session);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().contains("no channel for id 'gone'"), result.getMessage());
    }

    @Test
    void publishAndDiscardRehashTheLiveWorkspace() throws Exception {
        final Node live = host.node("shop/hst:workspace");
        // The hash is computed with both flags false; the next assertion shows the live workspace
        // still has no stored tree hash afterwards.
        final String hash = new JcrWorkspaceHasher().hash(live, false, false);
        // The events name a mount on the preview configuration, while the assertions read the live
        // workspace.
        final Mount editing = new Mount("shop-preview-mount", new HstSite("shop", HstHost.CONFIGURATIONS + "shop-preview"), "en");
        final HstRequestContext context = new HstRequestContext(null, null, host.session);
        final ChannelEvent failed = new ChannelEvent(ChannelEvent.ChannelEventType.PUBLISH, editing, context);
        failed.setException(new IllegalStateException("publication failed"));

        // A publish that carries an exception and a preview-creation event both leave the live
        // workspace unhashed.
        ChannelEventListenerRegistry.get().post(failed);
        ChannelEventListenerRegistry.get().post(new ChannelEvent(ChannelEvent.ChannelEventType.PREVIEW_CREATION, editing, context));
        assertFalse(live.hasProperty("dxphst:treehash"));
        for (ChannelEvent.ChannelEventType type : new ChannelEvent.ChannelEventType[]{ChannelEvent.ChannelEventType.PUBLISH, ChannelEvent.ChannelEventType.DISCARD}) {
            ChannelEventListenerRegistry.get().post(new ChannelEvent(type, editing, context));
            assertEquals(hash, live.getProperty("dxphst:treehash").getString());
            // The property is removed after each event, so the next event has to write it again.
            live.getProperty("dxphst:treehash").remove();
        }
    }

    @Test
    void orderMergersAlignTheChildOrder() throws Exception {
        final Node source = host.session.getRootNode().addNode("source");
        final Node target = host.session.getRootNode().addNode("target");
        // Source children in order: b, a.
        for (String name : new String[]{"b", "a"}) {
            source.addNode(name);
        }
        // Target children in order: a, x, b; x exists only in the target.
        for (String name : new String[]{"a", "x", "b"}) {
            target.addNode(name);
        }
        final JcrNodeOrderMerger upstream = host.plugin.getBean("upstreamJcrNodeOrderMerger", JcrNodeOrderMerger.class);
        // The upstream merger refuses this pair with IllegalStateException.
        assertThrows(IllegalStateException.class, () -> upstream.reorderNodes(source, target));

        // The target merger gets this pair instead. It reorders the target from a, x, b to x, b,
        // a, which puts the shared nodes in source order, and it reports the order they had
        // before.
        final JcrNodeOrderMerger.ReorderResult result = host.plugin.getBean("targetJcrNodeOrderMerger", JcrNodeOrderMerger.class)
                .reorderNodes(source, target);
        assertTrue(result.isReordered());
        assertEquals(List.of("a", "x", "b"), result.getOriginalChildOrder());
        assertEquals(List.of("x", "b", "a"), names(target));
    }

    @Test
    void theHashLogShowsTheTreeToADepth() throws Exception {
        final Node workspace = host.node("shop/hst:workspace");
        // Before hashing, the log reports the tree hash as missing.
        assertTrue(PathHashLoggerUtils.getPathHashLog(workspace).contains("dxphst:treehash : missing"));
        // The second flag is false, so the upstream tree hash stays missing, as the assertion
        // below shows.
        final String hash = new JcrWorkspaceHasher().hash(workspace, true, false);
        final String[] lines = PathHashLoggerUtils.getPathHashLog(workspace).split("\n");
        // Seven lines: workspace, hst:pages, home, about, contact, hst:sitemenus and main.
        assertEquals(7, lines.length);
        assertTrue(lines[0].startsWith("- /hst:hst/hst:configurations/shop/hst:workspace  (dxphst:treehash " + hash));
        assertTrue(lines[0].contains("dxphst:upstreamtreehash : missing"));
        // Line index 4 is 'contact', the last child of hst:pages, drawn with a backquote branch
        // below the bar of the workspace level.
        assertEquals("  |  `- /hst:hst/hst:configurations/shop/hst:workspace/hst:pages/contact", lines[4].substring(0, lines[4].indexOf("  (")));
        // At depth 1 only the workspace and its two direct children remain.
        assertEquals(3, PathHashLoggerUtils.getPathHashLog(workspace, 1).split("\n").length);
    }
}
