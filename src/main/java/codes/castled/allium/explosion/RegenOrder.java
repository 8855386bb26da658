package codes.castled.allium.explosion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The order a crater is rebuilt in: free-standing blocks before attached
 * ones, then the lowest layer first; within a layer the blocks farthest
 * from the centre come first, and x then z break the remaining ties.
 */
public final class RegenOrder {

  private RegenOrder() {}

  /** The fields the ordering reads. */
  public interface Placed {
    int x();
    int y();
    int z();
    boolean attached();
  }

  /**
   * A copy of {@code blocks} in restore order; attached blocks go last.
   */
  public static <T extends Placed> List<T> sort(List<T> blocks, double centerX, double centerZ) {
    List<T> sorted = new ArrayList<>(blocks);
    Comparator<T> order = Comparator
        .<T>comparingInt(block -> block.attached() ? 1 : 0)
        .thenComparingInt(Placed::y)
        .thenComparing(Comparator.<Placed>comparingDouble(block -> {
          // Distance is taken from the block's middle, the +0.5, and squared only, since the order
          // needs no root.
          double dx = block.x() + 0.5 - centerX;
          double dz = block.z() + 0.5 - centerZ;
          return dx * dx + dz * dz;
        }).reversed())
        .thenComparingInt(Placed::x)
        .thenComparingInt(Placed::z);
    // List.sort is stable, but the x and z ties leave only blocks at the same spot equal.
    sorted.sort(order);
    return sorted;
  }
}
