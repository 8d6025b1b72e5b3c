// Stand-in for the host CMS's site toolkit API: only the members the plug-ins call.
package org.hippoecm.hst.pagecomposer.jaxrs.api;

import org.hippoecm.hst.configuration.hosting.Mount;
import org.hippoecm.hst.core.request.HstRequestContext;

/**
 * What happened to a channel in the channel manager, posted to the channel event listeners.
 */
public class ChannelEvent {

    public enum ChannelEventType { PUBLISH, DISCARD, PREVIEW_CREATION }

    private final ChannelEventType channelEventType;
    private final Mount editingMount;
    private final HstRequestContext requestContext;
    private Exception exception;

    public ChannelEvent(final ChannelEventType channelEventType, final Mount editingMount, final HstRequestContext requestContext) {
        this.channelEventType = channelEventType;
        this.editingMount = editingMount;
        this.requestContext = requestContext;
    }

    public ChannelEventType getChannelEventType() {
        return channelEventType;
    }

    public Mount getEditingMount() {
        return editingMount;
    }

    public HstRequestContext getRequestContext() {
        return requestContext;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(final Exception exception) {
        this.exception = exception;
    }
}
