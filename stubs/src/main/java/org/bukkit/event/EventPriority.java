// Stand-in for the Paper API (org.bukkit.event.EventPriority): handler order, LOWEST runs first and MONITOR last.
package org.bukkit.event;

public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
