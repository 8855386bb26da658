/*
 * Abstracts block reads by coordinate, so tree logic can query material names, leaf data and
 * height limits.
 */
package codes.castled.allium.tool.felltree;

import org.jetbrains.annotations.Nullable;

public interface BlockView {

    @Nullable String material(int x, int y, int z);

    @Nullable Leaf leaf(int x, int y, int z);

    int minY();

    int maxY();

    record Leaf(boolean persistent, int distance) { }
}
