// Stand-in for the host CMS's site toolkit API: only the members the plug-ins call.
package org.hippoecm.hst.container.site;

import java.util.Map;

import org.hippoecm.hst.configuration.site.HstSite;
import org.hippoecm.hst.core.request.HstRequestContext;

public interface HstSiteProvider {

    /**
     * Picks the site a request gets: master or one of its branches by branch id.
     */
    HstSite getHstSite(HstSite master, Map<String, HstSite> branches, HstRequestContext requestContext);
}
