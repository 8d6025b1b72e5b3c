/*
 * Picks the HstSite for a channel-manager request. It serves the branch named by the active
 * project id in the CMS session context, and falls back to master when there is no context, no id,
 * or no matching branch.
 */
package com.talvovia.cms.wpm.hst.platform.container.site;

import com.talvovia.cms7.services.wpm.WpmConstants;

import java.util.Map;

import javax.servlet.http.HttpSession;

import org.hippoecm.hst.configuration.hosting.Mount;
import org.hippoecm.hst.configuration.site.HstSite;
import org.hippoecm.hst.container.site.HstSiteProvider;
import org.hippoecm.hst.core.request.HstRequestContext;
import org.talvovia.cms7.services.cmscontext.CmsSessionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WpmChannelManagerHstSiteProvider implements HstSiteProvider {

    private static final Logger log = LoggerFactory.getLogger(WpmChannelManagerHstSiteProvider.class);
    static final String LOG_MSG = String.format("Using %s to return the right HstSite from CompositeHstSite.", WpmChannelManagerHstSiteProvider.class.getName());

    @Override
    public HstSite getHstSite(final HstSite master, final Map<String, HstSite> branches, final HstRequestContext requestContext) {
        log.debug("Using {} to return the right HstSite from CompositeHstSite.", this.getClass().getName());

        // determine mount preview/render mount
        final HttpSession session = requestContext.getServletRequest().getSession();

        // The session may name a rendering mount; when it does not, the mount resolved for the
        // request is used. Here the mount is used only in debug messages.
        final String renderingMountId = (String) session.getAttribute("org.hippoecm.hst.container.render_mount");
        final Mount mount;
        if (renderingMountId == null) {
            mount = requestContext.getResolvedMount().getMount();
        } else {
            mount = requestContext.getVirtualHost().getVirtualHosts().getMountByIdentifier(renderingMountId);
        }
        final CmsSessionContext cmsSessionContext = CmsSessionContext.getContext(session);
        if (cmsSessionContext == null) {
            log.debug("No branch selected for mount '{}'. Return master", mount);
            return master;
        }

        // This key in the context payload holds the active project id, which is used directly as
        // the branch key.
        final String branchId = (String) cmsSessionContext.getContextPayload().get(WpmConstants.ATTRIBUTE_SESSION_CONTEXT_ACTIVE_PROJECT_ID);
        if (branchId == null) {
            log.debug("No branch selected for mount '{}'. Return master", mount);
            return master;
        }

        return getBranch(master, branches, branchId);

    }

    /**
     * A branch id missing from the map is logged at info level, and master is returned instead.
     */
    private HstSite getBranch(final HstSite master, final Map<String, HstSite> branches, final String branchId) {
        final HstSite branch = branches.get(branchId);
        if (branch == null) {
            log.info("No branch found with branchId '{}' for site '{}'. ", branchId, master);
            return master;
        }
        log.info("Using branch '{}' for site '{}'", branch.getName(), master);
        return branch;
    }

}
