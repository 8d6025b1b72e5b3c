// Stand-in for the host CMS's site toolkit API: only the members the plug-ins call.
package org.hippoecm.hst.core.container;

public class ContainerException extends Exception {

    public ContainerException(final String message) {
        super(message);
    }
}
