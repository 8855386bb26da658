// Stand-in for the Paper API (org.bukkit.block.Lidded): a container with a lid that opens (chest, barrel, shulker box).
package org.bukkit.block;

public interface Lidded {
    void open();

    void close();
}
