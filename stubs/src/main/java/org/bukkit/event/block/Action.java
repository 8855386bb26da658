// Stand-in for the Paper API (org.bukkit.event.block.Action): what kind of click a PlayerInteractEvent is.
package org.bukkit.event.block;

public enum Action {
    LEFT_CLICK_AIR,
    LEFT_CLICK_BLOCK,
    PHYSICAL,
    RIGHT_CLICK_AIR,
    RIGHT_CLICK_BLOCK
}
