// Stand-in for the Paper API (org.bukkit.inventory.meta.SkullMeta): the owner profile of a player head.
package org.bukkit.inventory.meta;

import org.bukkit.profile.PlayerProfile;

public interface SkullMeta extends ItemMeta {
    boolean hasOwner();

    PlayerProfile getOwnerProfile();

    void setOwnerProfile(PlayerProfile profile);
}
