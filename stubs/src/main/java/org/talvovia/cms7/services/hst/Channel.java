// Stand-in for the host CMS's services API: only the members the plug-ins call.
package org.talvovia.cms7.services.hst;

/**
 * A channel: a site configuration of a mount, its live or preview version, and for a branch the
 * channel it is a branch of.
 */
public class Channel {

    private String id;
    private String name;
    private String branchId;
    private String branchOf;
    private String mountId;
    private String locale;
    private String hstConfigPath;
    private boolean preview;
    private boolean previewHstConfigExists;
    private boolean workspaceExists;

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getBranchId() {
        return branchId;
    }

    public void setBranchId(final String branchId) {
        this.branchId = branchId;
    }

    public String getBranchOf() {
        return branchOf;
    }

    public void setBranchOf(final String branchOf) {
        this.branchOf = branchOf;
    }

    public String getMountId() {
        return mountId;
    }

    public void setMountId(final String mountId) {
        this.mountId = mountId;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(final String locale) {
        this.locale = locale;
    }

    public String getHstConfigPath() {
        return hstConfigPath;
    }

    public void setHstConfigPath(final String hstConfigPath) {
        this.hstConfigPath = hstConfigPath;
    }

    public boolean isPreview() {
        return preview;
    }

    public void setPreview(final boolean preview) {
        this.preview = preview;
    }

    public boolean isPreviewHstConfigExists() {
        return previewHstConfigExists;
    }

    public void setPreviewHstConfigExists(final boolean previewHstConfigExists) {
        this.previewHstConfigExists = previewHstConfigExists;
    }

    public boolean isWorkspaceExists() {
        return workspaceExists;
    }

    public void setWorkspaceExists(final boolean workspaceExists) {
        this.workspaceExists = workspaceExists;
    }

    @Override
    public String toString() {
        return "Channel{id=" + id + (branchOf == null ? "" : ", branchOf=" + branchOf + ", branchId=" + branchId)
                + ", mountId=" + mountId + ", hstConfigPath=" + hstConfigPath + "}";
    }
}
