// Stand-in for the Paper API (io.papermc.paper.plugin.lifecycle.event.LifecycleEvent): an event of the server's life (such as building its commands).
package io.papermc.paper.plugin.lifecycle.event;

public interface LifecycleEvent {
}
