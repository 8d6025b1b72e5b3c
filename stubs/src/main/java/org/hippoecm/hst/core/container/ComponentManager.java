// Stand-in for the host CMS's site toolkit API: only the members the plug-ins call.
package org.hippoecm.hst.core.container;

public interface ComponentManager {

    <T> T getComponent(String name);
}
