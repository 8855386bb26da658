/*
 * Runs one callback once CraftEngine items are first available and another on each later reload.
 * If items are already loaded, the first-load callback runs at once after the listener is
 * registered. Otherwise the next reload event runs it.
 */
package codes.castled.allium.item;

import net.momirealms.craftengine.bukkit.api.CraftEngineItems;
import net.momirealms.craftengine.bukkit.api.event.CraftEngineReloadEvent;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

public final class CraftEngineItemsGate implements Listener {

  private final Runnable onFirstLoad;
  private final Runnable onReload;
  /**
   * Set once the first-load callback has run or was run directly by await.
   */
  private boolean fired;

  private CraftEngineItemsGate(Runnable onFirstLoad, Runnable onReload, boolean alreadyLoaded) {
    this.onFirstLoad = onFirstLoad;
    this.onReload = onReload;
    this.fired = alreadyLoaded;
  }

  public static void await(Plugin plugin, Runnable onFirstLoad, Runnable onReload) {
    boolean loaded = isLoaded();
    // The listener is registered before onFirstLoad runs, so a reload during or after that run is
    // routed to onReload.
    Bukkit.getPluginManager().registerEvents(
        new CraftEngineItemsGate(onFirstLoad, onReload, loaded), plugin);
    if (loaded) onFirstLoad.run();
  }

  public static boolean isLoaded() {
    try {
      // Any error while asking CraftEngine counts as not loaded, as does an empty item map.
      return !CraftEngineItems.loadedItems().isEmpty();
    } catch (Throwable t) {
      return false;
    }
  }

  // The first reload event counts as the initial load when items were not ready at startup.
  @EventHandler
  public void onReload(CraftEngineReloadEvent event) {
    if (!fired) {
      fired = true;
      onFirstLoad.run();
    } else {
      onReload.run();
    }
  }
}
