package codes.castled.allium.explosion;

import org.bukkit.block.BlockState;
import org.jetbrains.annotations.Nullable;

/**
 * One block as the explosion found it: where it stood and what it was.
 * The {@code data} string is the block-data string the block is restored
 * from.
 *
 * <p>A block loaded from a journal has a {@code null} live state and is
 * rebuilt from {@code data}.
 *
 * @param material the block's material name
 * @param tile     what the tile entity held, or {@code null}
 * @param live     the block state while it is still at hand; never read
 *                 from a journal
 */
public record CapturedBlock(
        int x, int y, int z,
        String material,
        String data,
        boolean attached,
        @Nullable BlockState live,
        @Nullable TileSnapshot tile) implements RegenOrder.Placed {

  /** Whether the captured tile holds items. */
  public boolean hasItems() {
    // A block read back from a journal keeps its tile snapshot, so this holds after a restart,
    // unlike anything read from the live state.
    return tile != null && tile.hasItems();
  }
}
