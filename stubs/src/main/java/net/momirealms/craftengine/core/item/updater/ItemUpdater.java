// Stand-in for CraftEngine (net.momirealms.craftengine.core.item.updater.ItemUpdater): one step that updates an old item to its current definition.
package net.momirealms.craftengine.core.item.updater;

public interface ItemUpdater<I> {
}
