// Stand-in for the Paper API (org.bukkit.block.Sign): a sign block's two sides and wax.
package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public interface Sign extends TileState {
    SignSide getSide(Side side);

    boolean isWaxed();

    void setWaxed(boolean waxed);
}
