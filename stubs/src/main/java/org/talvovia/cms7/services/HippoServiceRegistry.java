// Stand-in for the host CMS's services API: only the members the plug-ins call.
package org.talvovia.cms7.services;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Services registered by interface. A tracker is told, on the registering thread, of each service
 * of its interface: of those registered before it at once, of later ones as they come and go.
 */
public final class HippoServiceRegistry {

    private static final Map<Class<?>, List<Object>> services = new ConcurrentHashMap<>();
    private static final Map<Class<?>, List<ProxiedServiceTracker<?>>> trackers = new ConcurrentHashMap<>();

    private HippoServiceRegistry() {
    }

    @SuppressWarnings("unchecked")
    public static <T> void register(final T service, final Class<T> serviceInterface) {
        services.computeIfAbsent(serviceInterface, c -> new CopyOnWriteArrayList<>()).add(service);
        for (ProxiedServiceTracker<?> tracker : trackers.getOrDefault(serviceInterface, List.of())) {
            ((ProxiedServiceTracker<T>) tracker).serviceRegistered(new ProxiedServiceHolder<>(service));
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> void unregister(final T service, final Class<T> serviceInterface) {
        if (services.getOrDefault(serviceInterface, List.of()).remove(service)) {
            for (ProxiedServiceTracker<?> tracker : trackers.getOrDefault(serviceInterface, List.of())) {
                ((ProxiedServiceTracker<T>) tracker).serviceUnregistered(new ProxiedServiceHolder<>(service));
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(final Class<T> serviceInterface) {
        final List<Object> registered = services.getOrDefault(serviceInterface, List.of());
        return registered.isEmpty() ? null : (T) registered.get(0);
    }

    @SuppressWarnings("unchecked")
    public static <T> void addTracker(final ProxiedServiceTracker<T> tracker, final Class<T> serviceInterface) {
        trackers.computeIfAbsent(serviceInterface, c -> new CopyOnWriteArrayList<>()).add(tracker);
        for (Object service : services.getOrDefault(serviceInterface, List.of())) {
            tracker.serviceRegistered(new ProxiedServiceHolder<>((T) service));
        }
    }

    public static <T> void removeTracker(final ProxiedServiceTracker<T> tracker, final Class<T> serviceInterface) {
        trackers.getOrDefault(serviceInterface, List.of()).remove(tracker);
    }
}
