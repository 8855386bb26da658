// Stand-in for the Paper API (org.bukkit.entity.minecart.ExplosiveMinecart): a TNT minecart.
package org.bukkit.entity.minecart;

import org.bukkit.entity.Minecart;

public interface ExplosiveMinecart extends Minecart {
}
