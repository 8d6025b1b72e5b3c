/*
 * Fluent helper that fills one MergeResult; success and failure each set both the flag and the
 * message, so whichever is called last wins.
 */
package com.talvovia.cms.wpm.hst.configuration.branch;

import com.talvovia.cms7.services.hst.MergeResult;

import java.util.Set;

public class MergeResultBuilder {

    /**
     * build returns this same instance rather than a copy, so builder calls made after build still
     * change the returned result.
     */
    private final MergeResult result = new MergeResult();

    public MergeResult build() {
        return result;
    }

    public MergeResultBuilder success(final String message) {
        result.setSuccess(true);
        result.setMessage(message);
        return this;
    }

    public MergeResultBuilder failure(final String message) {
        result.setSuccess(false);
        result.setMessage(message);
        return this;
    }

    /**
     * The given set is handed straight to the result's setter.
     */
    public MergeResultBuilder setMerges(Set<MergeResult.MergeItem> merges) {
        result.setMerges(merges);
        return this;
    }

    public MergeResultBuilder addMerge(MergeResult.MergeItem merge) {
        result.addMerge(merge);
        return this;
    }

    public MergeResultBuilder setConflicts(Set<MergeResult.Conflict> conflicts) {
        result.setConflicts(conflicts);
        return this;
    }

    public MergeResultBuilder addConflict(MergeResult.Conflict conflict) {
        result.addConflict(conflict);
        return this;
    }
}
