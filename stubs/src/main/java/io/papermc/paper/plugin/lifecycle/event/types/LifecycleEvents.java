// Stand-in for the Paper API (io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents): the lifecycle event kinds.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.registrar.ReloadableRegistrarEvent;

public final class LifecycleEvents {

    /** The server builds its commands: handlers register Brigadier nodes through the registrar. */
    public static final LifecycleEventType<ReloadableRegistrarEvent<Commands>> COMMANDS = new LifecycleEventType<>("commands");

    private LifecycleEvents() {
    }
}
