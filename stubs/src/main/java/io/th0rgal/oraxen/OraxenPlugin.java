// Stand-in for Oraxen (io.th0rgal.oraxen.OraxenPlugin): the Oraxen plug-in, absent unless installed; loadItems() publishes the item registry and fires OraxenItemsLoadedEvent.
package io.th0rgal.oraxen;

import io.th0rgal.oraxen.api.OraxenItems;
import io.th0rgal.oraxen.api.events.OraxenItemsLoadedEvent;
import io.th0rgal.oraxen.items.ItemBuilder;
import java.util.Map;
import org.bukkit.plugin.java.JavaPlugin;

public class OraxenPlugin extends JavaPlugin {

    @Override
    public void onDisable() {
        OraxenItems.unload();
    }

    public void loadItems(Map<String, ItemBuilder> items) {
        OraxenItems.load(items);
        getServer().getPluginManager().callEvent(new OraxenItemsLoadedEvent());
    }
}
