// Stand-in for the Paper API (io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler): what runs for a lifecycle event.
package io.papermc.paper.plugin.lifecycle.event.handler;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

@FunctionalInterface
public interface LifecycleEventHandler<E extends LifecycleEvent> {

    void run(E event);
}
