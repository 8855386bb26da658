/*
 * Reads, checks, places and removes custom crop blocks by block reference and a string-to-string
 * property state, each call reporting success or a match as a boolean.
 */
package codes.castled.allium.harvest.crop;

import codes.castled.allium.harvest.crop.def.BlockRef;

import java.util.Map;

import org.bukkit.block.Block;

public interface CropBlockRenderer {

  boolean isCustomBlock(Block block);

  boolean exists(BlockRef ref);

  boolean matches(Block block, BlockRef ref, Map<String, String> state);

  Map<String, String> stateOf(Block block);

  boolean apply(Block block, BlockRef ref, Map<String, String> state);

  boolean remove(Block block);
}
