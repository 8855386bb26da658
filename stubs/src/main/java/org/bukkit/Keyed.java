// Stand-in for the Paper API (org.bukkit.Keyed): something identified by a NamespacedKey.
package org.bukkit;

public interface Keyed {

    NamespacedKey getKey();
}
