// Stand-in for the Paper API (org.bukkit.UnsafeValues): server internals the API exposes; here the data version.
package org.bukkit;

public interface UnsafeValues {

    int getDataVersion();
}
