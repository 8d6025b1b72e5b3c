// Stand-in for the host CMS's site toolkit API: only the members the plug-ins call.
package org.hippoecm.hst.pagecomposer.jaxrs.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.talvovia.cms7.services.eventbus.Subscribe;

/**
 * The listeners of channel events: the host posts each event to the @Subscribe methods of the
 * registered listeners that take its type.
 */
public class ChannelEventListenerRegistry {

    private static final ChannelEventListenerRegistry INSTANCE = new ChannelEventListenerRegistry();

    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    public static ChannelEventListenerRegistry get() {
        return INSTANCE;
    }

    public void register(final Object listener) {
        listeners.add(listener);
    }

    public void unregister(final Object listener) {
        listeners.remove(listener);
    }

    public void post(final Object event) {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        throw new IllegalStateException("Listener " + listener + " failed on " + event, e);
                    }
                }
            }
        }
    }
}
