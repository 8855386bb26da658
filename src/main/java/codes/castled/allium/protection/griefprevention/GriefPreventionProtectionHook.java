/*
 * Answers Allium's checks from GriefPrevention's claim data by looking up the claim at a location,
 * the target's current location for entity interactions. An unclaimed spot is allowed. Otherwise
 * the claim is asked for Inventory permission for entities or Build permission for block breaks,
 * and a returned denial becomes a decision carrying its message. When the plugin instance or its
 * data store is missing, each method throws instead of answering, which ProtectionService turns
 * into a denial or a claimed result.
 */
package codes.castled.allium.protection.griefprevention;

import codes.castled.allium.protection.ProtectionDecision;
import codes.castled.allium.protection.ProtectionHook;

import java.util.function.Supplier;

import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.ClaimPermission;
import me.ryanhamshire.GriefPrevention.GriefPrevention;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.jetbrains.annotations.Nullable;

/**
 * Bridges Allium protection checks to GriefPrevention.
 */
public final class GriefPreventionProtectionHook implements ProtectionHook {

    @Override
    public String name() {
        // Used as the source of every denial from this hook and as the key for ProtectionService's
        // once-only failure warning.
        return "GriefPrevention";
    }

    @Override
    public ProtectionDecision checkEntityInteraction(Player player, Entity target, @Nullable Event cause) {
        GriefPrevention plugin = GriefPrevention.instance;
        if (plugin == null || plugin.dataStore == null) {
            // Throwing rather than allowing lets the service fail toward denial while the data
            // store is unavailable.
            throw new IllegalStateException("GriefPrevention is enabled but its data store is unavailable");
        }

        // The claim is taken at the target's position, not the player's, so an entity standing in
        // a claim is covered by that claim wherever the player stands.
        Claim claim = plugin.dataStore.getClaimAt(target.getLocation(), false, null);
        if (claim == null) return ProtectionDecision.allow();

        // A null supplier means the permission is granted; the denial text is built only by
        // calling get() when access is refused.
        Supplier<String> denial = claim.checkPermission(player, ClaimPermission.Inventory, cause);
        return denial == null
                ? ProtectionDecision.allow()
                : ProtectionDecision.deny(name(), denial.get());
    }

    @Override
    public boolean claimed(Location location) {
        GriefPrevention plugin = GriefPrevention.instance;
        if (plugin == null || plugin.dataStore == null) {
            throw new IllegalStateException("GriefPrevention is enabled but its data store is unavailable");
        }
        // Any claim counts, whatever the player's own trust in it.
        return plugin.dataStore.getClaimAt(location, false, null) != null;
    }

    @Override
    public ProtectionDecision checkBlockBreak(Player player, Location location, @Nullable Event cause) {
        GriefPrevention plugin = GriefPrevention.instance;
        if (plugin == null || plugin.dataStore == null) {
            throw new IllegalStateException("GriefPrevention is enabled but its data store is unavailable");
        }

        Claim claim = plugin.dataStore.getClaimAt(location, false, null);
        // Unclaimed ground needs no build permission, so the break is allowed.
        if (claim == null) return ProtectionDecision.allow();

        // Breaking a block in a claim is checked against the claim's build permission.
        Supplier<String> denial = claim.checkPermission(player, ClaimPermission.Build, cause);
        return denial == null
                ? ProtectionDecision.allow()
                : ProtectionDecision.deny(name(), denial.get());
    }
}
