/*
 * Renderer that does nothing: every check and action reports false, and the state of any block is
 * an empty map.
 */
package codes.castled.allium.harvest.crop;

import codes.castled.allium.harvest.crop.def.BlockRef;

import java.util.Map;

import org.bukkit.block.Block;

public final class NoopCropBlockRenderer implements CropBlockRenderer {

  /**
   * One shared instance serves all callers, since the constructor is private and the renderer
   * holds no state.
   */
  public static final NoopCropBlockRenderer INSTANCE = new NoopCropBlockRenderer();

  private NoopCropBlockRenderer() {
  }

  @Override
  public boolean isCustomBlock(Block block) {
    return false;
  }

  @Override
  public boolean exists(BlockRef ref) {
    return false;
  }

  @Override
  public boolean matches(Block block, BlockRef ref, Map<String, String> state) {
    return false;
  }

  @Override
  public Map<String, String> stateOf(Block block) {
    // An immutable empty map, so callers cannot add entries to it.
    return Map.of();
  }

  @Override
  public boolean apply(Block block, BlockRef ref, Map<String, String> state) {
    return false;
  }

  @Override
  public boolean remove(Block block) {
    return false;
  }
}
