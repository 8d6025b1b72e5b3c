/*
 * Serves the branch that the BranchSelector picks for the current system time, or master
 * otherwise.
 */
package com.talvovia.cms.wpm.hst.platform.container.site;

import java.util.Map;

import org.hippoecm.hst.configuration.site.HstSite;
import org.hippoecm.hst.container.site.HstSiteProvider;
import org.hippoecm.hst.core.request.HstRequestContext;

public class WpmWebsiteHstSiteProvider implements HstSiteProvider {

    private BranchSelector branchSelector;

    public void setBranchSelector(final BranchSelector branchSelector) {
        this.branchSelector = branchSelector;
    }

    @Override
    public HstSite getHstSite(HstSite master, Map<String, HstSite> branches, HstRequestContext requestContext) {
        final String selectedBranch = selectBranch(System.currentTimeMillis(), requestContext);
        // An empty selection becomes a null key, and any id not in branches yields master.
        return branches.getOrDefault(selectedBranch, master);
    }

    private String selectBranch(final long epochMillis, final HstRequestContext context){
        return branchSelector.selectBranch(epochMillis, context).orElse(null);
    }

}
