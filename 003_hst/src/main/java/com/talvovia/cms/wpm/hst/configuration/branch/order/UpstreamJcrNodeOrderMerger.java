package com.talvovia.cms.wpm.hst.configuration.branch.order;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JCR merger to merge order of changed nodes. Elements can neither be deleted nor added
 */
public class UpstreamJcrNodeOrderMerger extends AbstractJcrNodeOrderMerger {

    private static final Logger log = LoggerFactory.getLogger(UpstreamJcrNodeOrderMerger.class);

    @Override
    Logger getLogger() {
        return log;
    }

    @Override
    boolean requiresSameChildren() {
        // Any difference in the set of non-deleted children makes reorderNodes throw before it
        // moves anything.
        return true;
    }
}
