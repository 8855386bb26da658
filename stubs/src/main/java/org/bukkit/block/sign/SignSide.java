// Stand-in for the Paper API (org.bukkit.block.sign.SignSide): one face of a sign: four lines, dye colour, glow.
package org.bukkit.block.sign;

import org.bukkit.material.Colorable;

public interface SignSide extends Colorable {
    String[] getLines();

    void setLine(int index, String line);

    boolean isGlowingText();

    void setGlowingText(boolean glowing);
}
