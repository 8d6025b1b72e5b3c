// Stand-in for the host CMS's site toolkit API: only the members the plug-ins call.
package org.hippoecm.hst.configuration.hosting;

import org.hippoecm.hst.configuration.site.HstSite;

/**
 * A mount of a virtual host: it shows the site of one channel configuration.
 */
public class Mount {

    private final String identifier;
    private final HstSite hstSite;
    private final String locale;
    private VirtualHost virtualHost;

    public Mount(final String identifier, final HstSite hstSite, final String locale) {
        this.identifier = identifier;
        this.hstSite = hstSite;
        this.locale = locale;
    }

    public String getIdentifier() {
        return identifier;
    }

    public HstSite getHstSite() {
        return hstSite;
    }

    public String getLocale() {
        return locale;
    }

    public VirtualHost getVirtualHost() {
        return virtualHost;
    }

    void setVirtualHost(final VirtualHost virtualHost) {
        this.virtualHost = virtualHost;
    }

    public String getChannel() {
        return hstSite.getName();
    }

    @Override
    public String toString() {
        return "Mount{" + identifier + " -> " + hstSite + "}";
    }
}
