package com.talvovia.cms.wpm.hst.configuration.branch.order;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JCR merger to merge order of changed nodes. Source and target do not need to have the same children.
 */
public class TargetJcrNodeOrderMerger extends AbstractJcrNodeOrderMerger {

    private static final Logger log = LoggerFactory.getLogger(TargetJcrNodeOrderMerger.class);

    /**
     * The wrapping in the class comment is the one place where the target may have children the
     * source lacks.
     */
    @Override
    Logger getLogger() {
        return log;
    }

    @Override
    boolean requiresSameChildren() {
        // Children that differ are allowed. Target-only names keep their relative place, and
        // source-only names are ignored.
        return false;
    }
}
