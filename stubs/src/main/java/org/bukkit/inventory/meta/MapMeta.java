// Stand-in for the Paper API (org.bukkit.inventory.meta.MapMeta): a filled map's view, location name, colour and scaling.
package org.bukkit.inventory.meta;

public interface MapMeta extends ItemMeta {
    boolean hasMapView();

    boolean hasLocationName();

    boolean hasColor();

    boolean isScaling();
}
