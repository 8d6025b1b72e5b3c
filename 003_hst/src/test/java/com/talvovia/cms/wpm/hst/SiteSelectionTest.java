/*
 * Checks which site the plug-in's providers and selectors pick for a request, using a real HstHost
 * and a mock servlet request resolved to 'shop-mount'. The channel-manager provider reads the
 * active project from the CMS session context. The website selector picks among the projects that
 * the host's ProjectService returns, which the tests fill through host.projects. The branches map
 * ties project ids to branch sites, with 'master' as the fallback.
 */
package com.talvovia.cms.wpm.hst;

import com.talvovia.cms.wpm.hst.platform.container.site.BranchSelector;
import com.talvovia.cms.wpm.hst.platform.container.site.RunnableProjectSelector;
import com.talvovia.cms7.services.wpm.WpmConstants;
import com.talvovia.cms7.services.wpm.project.Project;
import com.talvovia.cms7.services.wpm.project.ProjectState;

import java.time.Instant;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.hippoecm.hst.configuration.site.HstSite;
import org.hippoecm.hst.container.site.HstSiteProvider;
import org.hippoecm.hst.core.request.HstRequestContext;
import org.hippoecm.hst.core.request.ResolvedMount;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.talvovia.cms7.services.cmscontext.CmsSessionContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The site a request gets from the providers of the plug-in's Spring XML.
 */
class SiteSelectionTest {

    /**
     * A fixed instant, so the windows below are exact millisecond offsets that do not depend on
     * the clock.
     */
    static final long JULY = Instant.parse("2026-07-01T00:00:00Z").toEpochMilli();
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    static final long DAY = 86_400_000L;

    HstHost host;
    MockHttpServletRequest request = new MockHttpServletRequest();
    HstRequestContext context;
    final HstSite master = new HstSite("shop", "/shop");
    /**
     * A HashMap copy keyed by project id, with one branch site for each of p1 and p2.
     */
    final Map<String, HstSite> branches = new HashMap<>(Map.of("p1", new HstSite("shop-p1", "/shop-p1"), "p2", new HstSite("shop-p2", "/shop-p2")));

    @BeforeEach
    void start() throws Exception {
        host = new HstHost();
        // The context carries the mock request, so session attributes set on it later are seen by
        // the providers.
        context = new HstRequestContext(request, new ResolvedMount(host.virtualHosts.getMountByIdentifier("shop-mount")), host.session);
    }

    @AfterEach
    void stop() {
        host.close();
    }

    static Calendar at(final long epochMillis) {
        final Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(epochMillis);
        return calendar;
    }

    void project(final String id, final ProjectState state, final Long start, final Long stop) {
        // A null start or stop becomes a null Calendar, meaning that side of the window is open.
        host.projects.put(id, new Project(id, state, start == null ? null : at(start), stop == null ? null : at(stop)));
    }

    @Test
    void channelManagerShowsTheBranchOfTheActiveProjectElseMaster() {
        final HstSiteProvider provider = host.plugin.getBean("wpmChannelManagerHstSiteProvider", HstSiteProvider.class);
        // Without a CMS session context, the master site is returned.
        assertSame(master, provider.getHstSite(master, branches, context));
        final CmsSessionContext cmsContext = new CmsSessionContext();
        request.getSession().setAttribute(CmsSessionContext.SESSION_KEY, cmsContext);
        // A context with no active project still gives the master site.
        assertSame(master, provider.getHstSite(master, branches, context));
        cmsContext.getContextPayload().put(WpmConstants.ATTRIBUTE_SESSION_CONTEXT_ACTIVE_PROJECT_ID, "p9");
        // An active project without a branch in the map, p9, falls back to the master site.
        assertSame(master, provider.getHstSite(master, branches, context));
        cmsContext.getContextPayload().put(WpmConstants.ATTRIBUTE_SESSION_CONTEXT_ACTIVE_PROJECT_ID, "p2");
        request.getSession().setAttribute("org.hippoecm.hst.container.render_mount", "shop-mount");
        // With active project p2 and the render-mount attribute naming the request's mount, the p2
        // branch is returned.
        assertSame(branches.get("p2"), provider.getHstSite(master, branches, context));
    }

    @Test
    void websiteShowsTheRunningProjectWithTheShortestWindowAroundNow() {
        final BranchSelector selector = host.plugin.getBean("wpmBranchSelector", BranchSelector.class);
        project("p1", ProjectState.RUNNING, null, null);
        // A running project with no window at all is selected.
        assertEquals(Optional.of("p1"), selector.selectBranch(JULY, context));
        project("p2", ProjectState.RUNNING, JULY - DAY, null);
        // p2's window, open at its end, is preferred over p1's fully open one.
        assertEquals(Optional.of("p2"), selector.selectBranch(JULY, context));
        project("p3", ProjectState.RUNNING, JULY - 10 * DAY, JULY + 10 * DAY);
        project("p4", ProjectState.RUNNING, JULY - 2 * DAY, JULY + 2 * DAY);
        project("p5", ProjectState.APPROVED, JULY - 1, JULY + 1);
        project("p6", ProjectState.RUNNING, JULY + 1, JULY + 2);
        // At the fixed instant p5 is not running and p6 has not started, which leaves p1, p2, p3
        // (20 days) and p4 (4 days); p4 has the shortest window.
        assertEquals(Optional.of("p4"), selector.selectBranch(JULY, context));
        // Five days later p4 ended at +2 days, so p3, which ends at +10 days, has the shortest
        // remaining window.
        assertEquals(Optional.of("p3"), selector.selectBranch(JULY + 5 * DAY, context));

        host.projects.clear();
        final HstSiteProvider provider = host.plugin.getBean("wpmWebsiteHstSiteProvider", HstSiteProvider.class);
        // With no projects, the website provider returns the master site.
        assertSame(master, provider.getHstSite(master, branches, context));
        // The provider uses the real clock, so this window is set around the current time rather
        // than the fixed instant.
        project("p1", ProjectState.RUNNING, System.currentTimeMillis() - DAY, System.currentTimeMillis() + DAY);
        assertSame(branches.get("p1"), provider.getHstSite(master, branches, context));
    }

    @Test
    void aWindowThatEndsBeforeItStartsIsRefused() {
        final RunnableProjectSelector reducer = host.plugin.getBean("shortestDurationReducer", RunnableProjectSelector.class);
        final Project valid = new Project("ok", ProjectState.RUNNING, at(JULY), at(JULY + DAY));
        final Project invalid = new Project("bad", ProjectState.RUNNING, at(JULY + DAY), at(JULY));
        // A stop before its start is rejected even though the valid project is passed first.
        assertThrows(IllegalStateException.class, () -> reducer.select(valid, invalid));
    }
}
