// Stand-in for Oraxen (io.th0rgal.oraxen.OraxenPlugin): the Oraxen plug-in, absent unless installed; enabling it loads the items of plugins/Oraxen/items.yml ("id: MATERIAL"); loadItems() publishes the item registry and fires OraxenItemsLoadedEvent.
package io.th0rgal.oraxen;

import io.th0rgal.oraxen.api.OraxenItems;
import io.th0rgal.oraxen.api.events.OraxenItemsLoadedEvent;
import io.th0rgal.oraxen.items.ItemBuilder;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public class OraxenPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        loadItems(itemsFile());
    }

    @Override
    public void onDisable() {
        OraxenItems.unload();
    }

    public void loadItems(Map<String, ItemBuilder> items) {
        OraxenItems.load(items);
        getServer().getPluginManager().callEvent(new OraxenItemsLoadedEvent());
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
