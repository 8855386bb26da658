/*
 * Merges the loaded protection hooks and a cancellable Bukkit event into a single answer for
 * entity interactions and block breaks, and reports whether a location is claimed. Each check asks
 * the hooks in list order and returns the first denial. Only if all of them allow, and a plugin
 * manager exists, does it fire an AlliumProtectionCheckEvent. A hook that throws counts as a
 * denial, or as claimed, and its failure is logged once per hook name, with one set shared by all
 * three checks.
 */
package codes.castled.allium.protection;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.plugin.PluginManager;
import org.jetbrains.annotations.Nullable;

public final class ProtectionService {

    public static final String EVENT_SOURCE = "event";

    private final List<ProtectionHook> hooks;
    private final @Nullable PluginManager pluginManager;
    private final Consumer<String> warningLogger;
    /**
     * Concurrent so the once-only warning holds when checks run on several threads; add returns
     * true only for a name's first failure, and the name is never removed, so a hook that fails
     * again later is not logged again.
     */
    private final Set<String> warnedHooks = ConcurrentHashMap.newKeySet();

    public ProtectionService(
            List<ProtectionHook> hooks,
            @Nullable PluginManager pluginManager,
            Consumer<String> warningLogger
    ) {
        // Copying fixes the hook order against later changes to the caller's list; List.copyOf
        // also rejects null hooks.
        this.hooks = List.copyOf(hooks);
        this.pluginManager = pluginManager;
        this.warningLogger = Objects.requireNonNull(warningLogger, "warningLogger");
    }

    public List<String> hookNames() {
        return hooks.stream().map(ProtectionHook::name).toList();
    }

    /**
     * @param action stable Allium operation identifier.
     */
    public ProtectionDecision checkEntityInteraction(
            Player player,
            Entity target,
            String action,
            @Nullable Event cause
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(action, "action");

        for (ProtectionHook hook : hooks) {
            ProtectionDecision decision;
            try {
                decision = hook.checkEntityInteraction(player, target, cause);
            } catch (RuntimeException | LinkageError e) {
                if (warnedHooks.add(hook.name())) {
                    warningLogger.accept(
                            "Protection hook " + hook.name() + " failed; denying '" + action + "' until it works: " + e
                    );
                }
                // A throwing hook ends the scan, so later hooks and the event are not consulted
                // for this call.
                return ProtectionDecision.deny(hook.name(), null);
            }
            // A null decision counts as allowed. With hooks [A allows, B denies], B's decision is
            // returned and the event never fires.
            if (decision != null && !decision.allowed()) return decision;
        }

        // Without a plugin manager the hooks alone decide.
        if (pluginManager != null) {
            var event = new AlliumProtectionCheckEvent(player, target, action, cause);
            pluginManager.callEvent(event);
            // Listeners can only deny; a cancelled event yields source "event" with no message.
            if (event.isCancelled()) return ProtectionDecision.deny(EVENT_SOURCE, null);
        }

        return ProtectionDecision.allow();
    }

    /**
     * Fails toward protection: a spot a hook can neither confirm nor deny as free is reported as claimed.
     */
    public boolean claimed(Location location) {
        Objects.requireNonNull(location, "location");
        for (ProtectionHook hook : hooks) {
            try {
                // One hook reporting a claim is enough; only when every hook says false is the
                // spot free.
                if (hook.claimed(location)) return true;
            } catch (RuntimeException | LinkageError e) {
                if (warnedHooks.add(hook.name())) {
                    warningLogger.accept(
                            "Protection hook " + hook.name()
                                    + " failed; treating every spot as claimed until it works: " + e
                    );
                }
                // A failing hook makes the spot count as claimed and skips the remaining hooks.
                return true;
            }
        }
        return false;
    }

    public ProtectionDecision checkBlockBreak(
            Player player,
            Location location,
            String action,
            @Nullable Event cause
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(location, "location");
        Objects.requireNonNull(action, "action");

        for (ProtectionHook hook : hooks) {
            ProtectionDecision decision;
            try {
                decision = hook.checkBlockBreak(player, location, cause);
            } catch (RuntimeException | LinkageError e) {
                if (warnedHooks.add(hook.name())) {
                    warningLogger.accept(
                            "Protection hook " + hook.name() + " failed; denying '" + action + "' until it works: " + e
                    );
                }
                return ProtectionDecision.deny(hook.name(), null);
            }
            if (decision != null && !decision.allowed()) return decision;
        }

        // The location constructor is used here, so listeners see a null target for block breaks.
        if (pluginManager != null) {
            var event = new AlliumProtectionCheckEvent(player, location, action, cause);
            pluginManager.callEvent(event);
            if (event.isCancelled()) return ProtectionDecision.deny(EVENT_SOURCE, null);
        }

        return ProtectionDecision.allow();
    }
}
