// Stand-in for CraftEngine (net.momirealms.craftengine.core.item.updater.impl.ResetOperation): the update step that rebuilds an item from scratch.
package net.momirealms.craftengine.core.item.updater.impl;

import net.momirealms.craftengine.core.item.updater.ItemUpdater;

public class ResetOperation<I> implements ItemUpdater<I> {
}
