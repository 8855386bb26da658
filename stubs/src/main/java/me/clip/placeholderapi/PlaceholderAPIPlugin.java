// Stand-in for PlaceholderAPI (me.clip.placeholderapi.PlaceholderAPIPlugin): the PlaceholderAPI plug-in, absent unless installed; expansions register only while it is enabled.
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIPlugin extends JavaPlugin {

    private static volatile PlaceholderAPIPlugin instance;

    public static PlaceholderAPIPlugin getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
    }

    @Override
    public void onDisable() {
        PlaceholderAPI.clear();
        instance = null;
    }
}
