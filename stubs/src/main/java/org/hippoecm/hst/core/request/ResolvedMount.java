// Stand-in for the host CMS's site toolkit API: only the members the plug-ins call.
package org.hippoecm.hst.core.request;

import org.hippoecm.hst.configuration.hosting.Mount;

public class ResolvedMount {

    private final Mount mount;

    public ResolvedMount(final Mount mount) {
        this.mount = mount;
    }

    public Mount getMount() {
        return mount;
    }
}
