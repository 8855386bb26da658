/*
 * Listens to CraftEngine block events and protects blocks that are currently a crop's block stage.
 * Breaking such a block keeps the event but drops no items, and right-clicking it is cancelled. A
 * block counts only if the instance service has a crop at its exact world and coordinates and the
 * registry resolves that crop's stage as a block stage.
 */
package codes.castled.allium.harvest.crop.craftengine;

import codes.castled.allium.harvest.crop.CropInstance;
import codes.castled.allium.harvest.crop.CropInstanceService;
import codes.castled.allium.harvest.crop.def.CropRegistry;
import codes.castled.allium.harvest.crop.def.StageDefinition;
import codes.castled.allium.harvest.util.BlockPositionKey;

import net.momirealms.craftengine.bukkit.api.event.CustomBlockBreakEvent;
import net.momirealms.craftengine.bukkit.api.event.CustomBlockInteractEvent;

import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public final class CraftEngineCropListener implements Listener {

  private final CropInstanceService instances;
  private final CropRegistry registry;

  public CraftEngineCropListener(CropInstanceService instances, CropRegistry registry) {
    this.instances = instances;
    this.registry = registry;
  }

  @EventHandler(ignoreCancelled = true)
  public void onCustomBlockBreak(CustomBlockBreakEvent event) {
    // Only item drops are turned off; the break itself still goes ahead.
    if (isCropBlock(event.bukkitBlock())) event.setDropItems(false);
  }

  @EventHandler(ignoreCancelled = true)
  public void onCustomBlockInteract(CustomBlockInteractEvent event) {
    if (event.action() != CustomBlockInteractEvent.Action.RIGHT_CLICK) return;
    // Other interaction actions pass through untouched.
    if (isCropBlock(event.bukkitBlock())) event.setCancelled(true);
  }

  private boolean isCropBlock(Block block) {
    if (block == null) return false;
    BlockPositionKey key = new BlockPositionKey(
        block.getWorld().getUID(), block.getX(), block.getY(), block.getZ());
    // The crop must also report this exact position as its own, not just be returned for the key.
    return instances.at(key)
        .filter(crop -> crop.position().equals(key))
        .filter(this::isBlockStage)
        .isPresent();
  }

  /**
   * Any missing link in the chain gives false: an unknown crop id, an unknown path id, or a null
   * stage.
   */
  private boolean isBlockStage(CropInstance crop) {
    return registry.crop(crop.cropId())
        .flatMap(definition -> definition.path(crop.pathId()))
        .map(path -> path.stage(crop.stage()))
        .map(StageDefinition::isBlockStage)
        .orElse(false);
  }
}
