// Stand-in for the host CMS's site toolkit API: only the members the plug-ins call.
package org.hippoecm.hst.core.request;

import javax.jcr.Session;
import javax.servlet.http.HttpServletRequest;

import org.hippoecm.hst.configuration.hosting.VirtualHost;

/**
 * A request as the site toolkit handles it: the servlet request, the mount it resolved to and the
 * repository session it reads with.
 */
public class HstRequestContext {

    private final HttpServletRequest servletRequest;
    private final ResolvedMount resolvedMount;
    private final Session session;

    public HstRequestContext(final HttpServletRequest servletRequest, final ResolvedMount resolvedMount, final Session session) {
        this.servletRequest = servletRequest;
        this.resolvedMount = resolvedMount;
        this.session = session;
    }

    public HttpServletRequest getServletRequest() {
        return servletRequest;
    }

    public ResolvedMount getResolvedMount() {
        return resolvedMount;
    }

    public VirtualHost getVirtualHost() {
        return resolvedMount.getMount().getVirtualHost();
    }

    public Session getSession() {
        return session;
    }
}
