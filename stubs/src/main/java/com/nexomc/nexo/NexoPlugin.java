// Stand-in for Nexo (com.nexomc.nexo.NexoPlugin): the Nexo plug-in, absent unless installed; enabling it loads the items of plugins/Nexo/items.yml ("id: MATERIAL"); loadItems() (re)loads the item registry with the pre-load and loaded events around it.
package com.nexomc.nexo;

import com.nexomc.nexo.api.NexoItems;
import com.nexomc.nexo.api.events.NexoItemsLoadedEvent;
import com.nexomc.nexo.api.events.NexoPreItemsLoadEvent;
import com.nexomc.nexo.items.ItemBuilder;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class NexoPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        loadItems(itemsFile());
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

    /** The items configured in items.yml, each a stack of its material; none without the file. */
    private Map<String, ItemBuilder> itemsFile() {
        Map<String, ItemBuilder> items = new LinkedHashMap<>();
        File file = new File(getDataFolder(), "items.yml");
        if (!file.isFile()) {
            return items;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        for (String id : yaml.getKeys(false)) {
            Material material = Material.matchMaterial(yaml.getString(id, ""));
            if (material != null) {
                items.put(id, new ItemBuilder(id, new ItemStack(material)));
            }
        }
        return items;
    }
}
