package codes.castled.allium.ride;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.function.Supplier;

import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.ClaimPermission;
import me.ryanhamshire.GriefPrevention.GriefPrevention;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.jetbrains.annotations.Nullable;

/**
 * Claim handcuffs over GriefPrevention's claims and GPExpansion's claim bans.
 *
 * <p>GriefPrevention decides where a claim is, who manages it and who is trusted in it; the ban
 * itself is GPExpansion's, reached through its plug-in object by reflection, since it is no
 * compile-time dependency: {@code boolean isBanned(String claimId, UUID player)} and
 * {@code boolean ban(String claimId, UUID player, UUID banner)} (banner null for the console).
 * Both plug-ins are optional: while either is missing every check answers
 * {@link ClaimAccess.Refusal#UNAVAILABLE}. GriefPrevention's classes are only touched once its
 * plug-in is enabled, so this class loads on servers without it.
 */
public final class GpExpansionClaims implements ClaimAccess {

    static final String GRIEF_PREVENTION = "GriefPrevention";
    static final String GP_EXPANSION = "GPExpansion";

    private final Supplier<PluginManager> plugins;

    public GpExpansionClaims(Supplier<PluginManager> plugins) {
        this.plugins = plugins;
    }

    @Override
    public Check check(Player carrier, Player target) {
        Plugin expansion = expansion();
        if (expansion == null) return Check.denied(Refusal.UNAVAILABLE);
        try {
            return Claims.check(expansion, carrier, target);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failed) {
            return Check.denied(Refusal.UNAVAILABLE, describe(failed));
        }
    }

    @Override
    public boolean isInside(Player target, String claimId) {
        if (expansion() == null) return false;
        try {
            // claimIdAt gives null outside a claim or while GriefPrevention's data store is not
            // loaded, and equals answers false for that; claimId itself must not be null.
            return claimId.equals(Claims.claimIdAt(target));
        } catch (RuntimeException | LinkageError failed) {
            return false;
        }
    }

    @Override
    public boolean ban(String claimId, Player target, CommandSender banner) {
        Plugin expansion = expansion();
        if (expansion == null) return false;
        // A console or other non-player banner is passed as null, per GPExpansion's ban contract.
        UUID by = banner instanceof Player player ? player.getUniqueId() : null;
        try {
            Method ban = expansion.getClass().getMethod("ban", String.class, UUID.class, UUID.class);
            // A null or non-Boolean result counts as a failed ban.
            return Boolean.TRUE.equals(ban.invoke(expansion, claimId, target.getUniqueId(), by));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failed) {
            return false;
        }
    }

    /** GPExpansion's plug-in object when both plug-ins are enabled, else null. */
    private @Nullable Plugin expansion() {
        PluginManager manager = plugins.get();
        // Both plug-ins must be enabled: the ban lives in GPExpansion, the claims in
        // GriefPrevention.
        if (manager == null || !manager.isPluginEnabled(GRIEF_PREVENTION) || !manager.isPluginEnabled(GP_EXPANSION)) {
            return null;
        }
        return manager.getPlugin(GP_EXPANSION);
    }

    private static String describe(Throwable failed) {
        // A reflective call wraps what the target threw, so the inner exception is reported, for
        // example "IllegalStateException: claim locked".
        Throwable cause = failed instanceof InvocationTargetException invoked && invoked.getCause() != null
                ? invoked.getCause() : failed;
        return cause.getClass().getSimpleName() + (cause.getMessage() == null ? "" : ": " + cause.getMessage());
    }

    /** Everything that names GriefPrevention's types; loaded only when its plug-in is enabled. */
    private static final class Claims {

        private Claims() {
        }

        static Check check(Plugin expansion, Player carrier, Player target) throws ReflectiveOperationException {
            // The instance and its data store stay null until GriefPrevention has loaded.
            GriefPrevention gp = GriefPrevention.instance;
            if (gp == null || gp.dataStore == null) {
                return Check.denied(Refusal.UNAVAILABLE, "GriefPrevention's data store is not loaded");
            }
            Claim claim = gp.dataStore.getClaimAt(target.getLocation(), false, null);
            if (claim == null) return Check.denied(Refusal.NOT_IN_CLAIM);
            // Both stand in the same claim: the carrier can't reach into a claim from outside it.
            if (gp.dataStore.getClaimAt(carrier.getLocation(), false, claim) != claim) {
                return Check.denied(Refusal.NOT_IN_CLAIM);
            }
            Long id = claim.getID();
            if (id == null) return Check.denied(Refusal.NO_CLAIM_ID);
            // checkPermission answers null when the permission is granted; any other value is the
            // reason it was refused.
            if (claim.checkPermission(carrier, ClaimPermission.Manage, null) != null) {
                return Check.denied(Refusal.NOT_MANAGER);
            }
            // A target with inventory or manage trust counts as trusted and can't be banned.
            if (claim.checkPermission(target, ClaimPermission.Inventory, null) == null
                    || claim.checkPermission(target, ClaimPermission.Manage, null) == null) {
                return Check.denied(Refusal.TRUSTED);
            }
            // GPExpansion keys bans by the decimal claim id, so 42 becomes "42".
            String claimId = id.toString();
            Method banned = expansion.getClass().getMethod("isBanned", String.class, UUID.class);
            if (Boolean.TRUE.equals(banned.invoke(expansion, claimId, target.getUniqueId()))) {
                return Check.denied(Refusal.ALREADY_BANNED);
            }
            return Check.allowed(claimId);
        }

        static @Nullable String claimIdAt(Player target) {
            GriefPrevention gp = GriefPrevention.instance;
            if (gp == null || gp.dataStore == null) return null;
            Claim claim = gp.dataStore.getClaimAt(target.getLocation(), false, null);
            return claim == null || claim.getID() == null ? null : claim.getID().toString();
        }
    }
}
