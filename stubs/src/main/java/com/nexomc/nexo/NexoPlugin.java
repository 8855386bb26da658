// Stand-in for Nexo (com.nexomc.nexo.NexoPlugin): the Nexo plug-in, absent unless installed; loadItems() (re)loads the item registry with the pre-load and loaded events around it.
package com.nexomc.nexo;

import com.nexomc.nexo.api.NexoItems;
import com.nexomc.nexo.api.events.NexoItemsLoadedEvent;
import com.nexomc.nexo.api.events.NexoPreItemsLoadEvent;
import com.nexomc.nexo.items.ItemBuilder;
import java.util.Map;
import org.bukkit.plugin.java.JavaPlugin;

public class NexoPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        loadItems(Map.of());
    }

    @Override
    public void onDisable() {
        NexoItems.load(Map.of());
    }

    public void loadItems(Map<String, ItemBuilder> items) {
        NexoItems.setLoading(true);
        getServer().getPluginManager().callEvent(new NexoPreItemsLoadEvent());
        NexoItems.load(items);
        NexoItems.setLoading(false);
        getServer().getPluginManager().callEvent(new NexoItemsLoadedEvent());
    }
}
