/*
 * Chooses an optional branch id for a request at a given epoch-millisecond time.
 */
package com.talvovia.cms.wpm.hst.platform.container.site;

import java.util.Optional;

import org.hippoecm.hst.core.request.HstRequestContext;

@FunctionalInterface
public interface BranchSelector {

    Optional<String> selectBranch(final long epochMillis, final HstRequestContext context);

}
