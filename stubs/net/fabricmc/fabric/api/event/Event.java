// Stand-in for Fabric API's Event (not served here): keeps an event's listeners, which the
// stand-in host fires.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Event<T> {
    private static final List<Event<?>> ALL = new ArrayList<>();
    private final List<T> listeners = new ArrayList<>();

    public Event() {
        ALL.add(this);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public void fire(Consumer<T> call) {
        List.copyOf(listeners).forEach(call);
    }

    /** A newly started host has no listeners yet. */
    public static void clearAll() {
        ALL.forEach(event -> event.listeners.clear());
    }
}
