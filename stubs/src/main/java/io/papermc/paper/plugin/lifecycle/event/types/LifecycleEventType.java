// Stand-in for the Paper API (io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType): a kind of lifecycle event.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;

public final class LifecycleEventType<E extends LifecycleEvent> {

    private final String name;

    LifecycleEventType(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
