// Stand-in for the Paper API (org.bukkit.block.sign.Side): the two faces of a sign.
package org.bukkit.block.sign;

public enum Side {
    FRONT, BACK
}
