// Stand-in for the Paper API (org.bukkit.event.Cancellable): an event a handler may cancel.
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
