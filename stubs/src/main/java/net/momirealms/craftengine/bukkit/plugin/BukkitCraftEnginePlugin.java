// Stand-in for CraftEngine (net.momirealms.craftengine.bukkit.plugin.BukkitCraftEnginePlugin): the CraftEngine plug-in, absent unless installed; enabling it loads the engine, reload() reloads it and fires CraftEngineReloadEvent.
package net.momirealms.craftengine.bukkit.plugin;

import net.momirealms.craftengine.bukkit.api.CraftEngineItems;
import net.momirealms.craftengine.bukkit.api.event.CraftEngineReloadEvent;
import net.momirealms.craftengine.core.plugin.CraftEngine;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitCraftEnginePlugin extends JavaPlugin {

    private final CraftEngine engine = new CraftEngine();

    @Override
    public void onLoad() {
        engine.setState(CraftEngine.State.ENABLING);
        CraftEngine.setInstance(engine);
    }

    @Override
    public void onEnable() {
        CraftEngine.setInstance(engine);
        engine.setState(CraftEngine.State.LOADED);
    }

    @Override
    public void onDisable() {
        engine.setState(CraftEngine.State.DISABLED);
        CraftEngine.setInstance(null);
        CraftEngineItems.clear();
    }

    /** Reloads: reloading while the event's listeners run, loaded afterwards. */
    public void reload() {
        engine.setState(CraftEngine.State.RELOADING);
        getServer().getPluginManager().callEvent(new CraftEngineReloadEvent());
        engine.setState(CraftEngine.State.LOADED);
    }
}
