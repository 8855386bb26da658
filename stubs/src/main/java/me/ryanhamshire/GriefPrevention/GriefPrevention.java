// Stand-in for GriefPrevention (me.ryanhamshire.GriefPrevention.GriefPrevention): the GriefPrevention plug-in, absent unless installed; once enabled its data store holds claims in memory.
package me.ryanhamshire.GriefPrevention;

import org.bukkit.plugin.java.JavaPlugin;

public class GriefPrevention extends JavaPlugin {

    public static GriefPrevention instance;

    public DataStore dataStore;

    @Override
    public void onEnable() {
        dataStore = new DataStore();
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
        dataStore = null;
    }
}
