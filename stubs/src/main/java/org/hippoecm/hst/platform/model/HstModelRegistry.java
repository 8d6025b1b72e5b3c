// Stand-in for the host CMS's site toolkit API: only the members the plug-ins call.
package org.hippoecm.hst.platform.model;

import java.util.List;

public class HstModelRegistry {

    private final List<HstModel> hstModels;

    public HstModelRegistry(final List<HstModel> hstModels) {
        this.hstModels = hstModels;
    }

    public List<HstModel> getHstModels() {
        return hstModels;
    }
}
