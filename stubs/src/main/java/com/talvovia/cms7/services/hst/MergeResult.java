// Stand-in for the host CMS's services API: only the members the plug-ins call.
package com.talvovia.cms7.services.hst;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * The outcome of a merge: the changes applied and the conflicts found, each held in a set.
 */
public class MergeResult {

    public enum MergeType { PROPERTIES_CHANGE, NODE_ADD, NODE_DELETE, NODE_REORDER }

    public enum Target { LIVE, PREVIEW, BOTH }

    private boolean success;
    private String message;
    private String mountId;
    private String locale;
    private String name;
    private Set<MergeItem> merges = new HashSet<>();
    private Set<Conflict> conflicts = new HashSet<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(final boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public void setMountId(final String mountId) {
        this.mountId = mountId;
    }

    public void setLocale(final String locale) {
        this.locale = locale;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public Set<MergeItem> getMerges() {
        return merges;
    }

    public void setMerges(final Set<MergeItem> merges) {
        this.merges = merges;
    }

    public void addMerge(final MergeItem merge) {
        merges.add(merge);
    }

    public Set<Conflict> getConflicts() {
        return conflicts;
    }

    public void setConflicts(final Set<Conflict> conflicts) {
        this.conflicts = conflicts;
    }

    public void addConflict(final Conflict conflict) {
        conflicts.add(conflict);
    }

    @Override
    public String toString() {
        return "MergeResult{success=" + success + ", message='" + message + "', mountId=" + mountId + ", locale="
                + locale + ", name=" + name + ", merges=" + new TreeSet<>(merges) + ", conflicts=" + new TreeSet<>(conflicts) + "}";
    }

    public static class MergeItem implements Comparable<MergeItem> {

        private final String relativePath;
        private final MergeType mergeType;
        private Target target;
        private final boolean overriddenConflict;

        public MergeItem(final String relativePath, final MergeType mergeType, final Target target) {
            this(relativePath, mergeType, target, false);
        }

        public MergeItem(final String relativePath, final MergeType mergeType, final Target target, final boolean overriddenConflict) {
            this.relativePath = relativePath;
            this.mergeType = mergeType;
            this.target = target;
            this.overriddenConflict = overriddenConflict;
        }

        public String getRelativePath() {
            return relativePath;
        }

        public MergeType getMergeType() {
            return mergeType;
        }

        public void setTarget(final Target target) {
            this.target = target;
        }

        public boolean isOverriddenConflict() {
            return overriddenConflict;
        }

        @Override
        public boolean equals(final Object o) {
            if (!(o instanceof MergeItem)) {
                return false;
            }
            final MergeItem other = (MergeItem) o;
            return relativePath.equals(other.relativePath) && mergeType == other.mergeType && target == other.target
                    && overriddenConflict == other.overriddenConflict;
        }

        @Override
        public int hashCode() {
            return Objects.hash(relativePath, mergeType, target, overriddenConflict);
        }

        @Override
        public int compareTo(final MergeItem other) {
            return toString().compareTo(other.toString());
        }

        @Override
        public String toString() {
            return mergeType + " " + relativePath + " (" + target + (overriddenConflict ? ", overridden conflict)" : ")");
        }
    }

    public static class Conflict implements Comparable<Conflict> {

        private final String relativePath;
        private Target target;
        private boolean newConflict;
        private boolean overwrite;

        public Conflict(final String relativePath, final Target target, final boolean newConflict) {
            this.relativePath = relativePath;
            this.target = target;
            this.newConflict = newConflict;
        }

        public String getRelativePath() {
            return relativePath;
        }

        public Target getTarget() {
            return target;
        }

        public void setTarget(final Target target) {
            this.target = target;
        }

        public boolean isNewConflict() {
            return newConflict;
        }

        public void setNewConflict(final boolean newConflict) {
            this.newConflict = newConflict;
        }

        public boolean isOverwrite() {
            return overwrite;
        }

        public void setOverwrite(final boolean overwrite) {
            this.overwrite = overwrite;
        }

        @Override
        public boolean equals(final Object o) {
            if (!(o instanceof Conflict)) {
                return false;
            }
            final Conflict other = (Conflict) o;
            return Objects.equals(relativePath, other.relativePath) && target == other.target
                    && newConflict == other.newConflict && overwrite == other.overwrite;
        }

        @Override
        public int hashCode() {
            return Objects.hash(relativePath, target, newConflict, overwrite);
        }

        @Override
        public int compareTo(final Conflict other) {
            return toString().compareTo(other.toString());
        }

        @Override
        public String toString() {
            return relativePath + " (" + target + (newConflict ? ", new" : "") + (overwrite ? ", overwrite" : "") + ")";
        }
    }
}
