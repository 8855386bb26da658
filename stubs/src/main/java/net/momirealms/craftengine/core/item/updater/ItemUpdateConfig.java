// Stand-in for CraftEngine (net.momirealms.craftengine.core.item.updater.ItemUpdateConfig): an item's update steps per version (Allium reads the private versions list by reflection).
package net.momirealms.craftengine.core.item.updater;

import java.util.List;

public class ItemUpdateConfig {

    private final List<Version> versions;

    public ItemUpdateConfig(List<Version> versions) {
        this.versions = List.copyOf(versions);
    }

    public record Version(int version, List<ItemUpdater<?>> updaters) {
    }
}
