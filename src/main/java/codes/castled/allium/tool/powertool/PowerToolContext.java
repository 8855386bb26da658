/*
 * Bundles the player, the item, the trigger and the optional block, entity and event of one
 * interaction. placeholders builds token values from this data, reading the player's location at
 * the moment it is called.
 */
package codes.castled.allium.tool.powertool;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

/** Everything a running action needs to know about the triggering interaction. */
public record PowerToolContext(
		Player player,
		String toolId,
		@Nullable String instanceUuid,
		ItemStack item,
		String hand,
		PowerToolTrigger trigger,
		@Nullable Block block,
		@Nullable Entity targetEntity,
		@Nullable Event causeEvent
) {
	/** Placeholder tokens that may be substituted into action values. */
	public Map<String, String> placeholders() {
		Map<String, String> map = new LinkedHashMap<>();
		Location loc = player.getLocation();
		map.put("player", player.getName());
		map.put("uuid", player.getUniqueId().toString());
		// A location with no world gives an empty string rather than failing.
		map.put("world", loc.getWorld() == null ? "" : loc.getWorld().getName());
		map.put("x", Integer.toString(loc.getBlockX()));
		map.put("y", Integer.toString(loc.getBlockY()));
		map.put("z", Integer.toString(loc.getBlockZ()));
		// Yaw and pitch are rounded to whole degrees, so a yaw of -45.6 gives "-46".
		map.put("yaw", Integer.toString(Math.round(loc.getYaw())));
		map.put("pitch", Integer.toString(Math.round(loc.getPitch())));
		map.put("hand", this.hand);
		map.put("item", this.item.getType().getKey().toString());
		// The target and block keys exist only when that object is present, so consumers see a
		// missing key rather than an empty value.
		if (this.targetEntity != null) {
			map.put("target", this.targetEntity.getName());
			map.put("target_uuid", this.targetEntity.getUniqueId().toString());
		}
		if (this.block != null) {
			map.put("block_x", Integer.toString(this.block.getX()));
			map.put("block_y", Integer.toString(this.block.getY()));
			map.put("block_z", Integer.toString(this.block.getZ()));
			// The block type is the enum name lower-cased, so STONE becomes "stone".
			map.put("block_type", this.block.getType().name().toLowerCase(java.util.Locale.ROOT));
		}
		return map;
	}
}
