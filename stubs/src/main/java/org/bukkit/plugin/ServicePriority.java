// Stand-in for the Paper API (org.bukkit.plugin.ServicePriority): how strongly a service provider is preferred.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest,
    Low,
    Normal,
    High,
    Highest
}
