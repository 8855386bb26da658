// Stand-in for the Paper API (org.bukkit.event.Listener): marks a class whose @EventHandler methods receive events.
package org.bukkit.event;

public interface Listener {
}
