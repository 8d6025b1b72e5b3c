// Stand-in for the host CMS's site toolkit API: only the members the plug-ins call.
package org.hippoecm.hst.site;

import org.hippoecm.hst.core.container.ComponentManager;

/**
 * Hands out the component manager that the host set when it started.
 */
public class HstServices {

    private static ComponentManager componentManager;

    public static ComponentManager getComponentManager() {
        return componentManager;
    }

    public static void setComponentManager(final ComponentManager componentManager) {
        HstServices.componentManager = componentManager;
    }
}
