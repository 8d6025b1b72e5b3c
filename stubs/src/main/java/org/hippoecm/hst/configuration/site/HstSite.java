// Stand-in for the host CMS's site toolkit API: only the members the plug-ins call.
package org.hippoecm.hst.configuration.site;

/**
 * A site: its name and the path of its configuration.
 */
public class HstSite {

    private final String name;
    private final String configurationPath;

    public HstSite(final String name, final String configurationPath) {
        this.name = name;
        this.configurationPath = configurationPath;
    }

    public String getName() {
        return name;
    }

    public String getConfigurationPath() {
        return configurationPath;
    }

    @Override
    public String toString() {
        return name + " (" + configurationPath + ")";
    }
}
