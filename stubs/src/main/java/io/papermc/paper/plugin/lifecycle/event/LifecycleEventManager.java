// Stand-in for the Paper API (io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager): a plug-in's lifecycle handlers; the COMMANDS handlers run when the server builds its commands (fire).
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LifecycleEventManager<O> {

    private final Map<LifecycleEventType<?>, List<LifecycleEventHandler<?>>> handlers = new ConcurrentHashMap<>();

    public <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<E> type,
                                                                LifecycleEventHandler<? super E> handler) {
        handlers.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(handler);
    }

    /** Runs the handlers of one kind with the event (the server's part). */
    @SuppressWarnings("unchecked")
    public <E extends LifecycleEvent> void fire(LifecycleEventType<E> type, E event) {
        for (LifecycleEventHandler<?> handler : handlers.getOrDefault(type, List.of())) {
            ((LifecycleEventHandler<? super E>) handler).run(event);
        }
    }
}
