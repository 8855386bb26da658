/*
 * Tracks whether CraftEngine can serve items as a ProviderStatus state machine, and gates item
 * building and ID lookup on that status. reconcileReadiness recomputes the status lazily on each
 * status() call and on refreshes, combining the plugin-enabled flag, the engine lifecycle and
 * reload bookkeeping. A reload event starts a reload and schedules finishReload for the next tick,
 * and a sequence counter makes superseded scheduled completions do nothing. ABSENT is terminal:
 * listeners are unregistered and every later check returns ABSENT. State-changing paths
 * synchronize on the adapter, so event handlers, scheduled tasks and lookups share the flags under
 * one lock.
 */
package codes.castled.allium.item.provider.craftengine;

import codes.castled.allium.item.ItemProviderAdapter;
import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.item.ProviderStatus;
import codes.castled.allium.item.ResolutionResult;
import codes.castled.allium.item.provider.ProviderConfigurationDiagnostics;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.momirealms.craftengine.bukkit.api.event.CraftEngineReloadEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * CraftEngine item provider adapter.
 *
 * <p>After a reload, the provider only becomes READY again once a
 * {@link CraftEngineReloadEvent} has been observed; that completion is applied
 * on the next tick.
 */
public final class CraftEngineProviderAdapter implements ItemProviderAdapter, ProviderConfigurationDiagnostics, Listener {
    public static final String PLUGIN_NAME = "CraftEngine";

    /** Conservative full-ID validation that rejects one-segment aliases. */
    private static final Pattern NATIVE_ID = Pattern.compile("[a-z0-9._-]+:[a-z0-9/._-]+");

    private final Plugin hostPlugin;
    private final String providerVersion;
    private final Consumer<String> infoLogger;
    private final Consumer<String> warningLogger;
    private final Runnable reloadInvalidateCallback;
    private final CraftEngineAccess api;
    private final Consumer<Runnable> nextTick;
    /**
     * This is null until initialize runs; while it is null, reconcileReadiness skips the
     * plugin-enabled check.
     */
    private PluginManager pluginManager;

    /** Starts pessimistic. */
    private ProviderStatus currentStatus = ProviderStatus.LOADING;
    /**
     * Set by beginReload and cleared only when the status becomes READY; it lets a finished reload
     * be told apart from a normal start.
     */
    private boolean awaitingCompletion;
    /**
     * True once a reload event has been seen for the current reload; without it, the end of a
     * reload is treated as a failure.
     */
    private boolean completionObserved;
    /**
     * True between the reload event and its next-tick finishReload, which keeps the status LOADING
     * in that window.
     */
    private boolean completionDeferred;
    /**
     * Remembers that the lifecycle already reported reloading, so beginReload runs once per reload
     * rather than on every poll.
     */
    private boolean nativeReloading;
    /** Invalidates stale deferred reload completions. */
    private long completionSequence;

    /**
     * Constructs an adapter calling the native CraftEngine API and scheduling
     * deferred work on the host plugin's scheduler.
     */
    public CraftEngineProviderAdapter(
            Plugin hostPlugin,
            String providerVersion,
            Consumer<String> infoLogger,
            Consumer<String> warningLogger,
            Runnable reloadInvalidateCallback) {
        // Deferred work runs through the Bukkit scheduler on the server's main thread at the next
        // tick.
        this(hostPlugin, providerVersion, infoLogger, warningLogger, reloadInvalidateCallback,
                new CraftEngineNativeAccess(),
                task -> hostPlugin.getServer().getScheduler().runTask(hostPlugin, task));
    }

    /**
     * Seam for injecting the CraftEngine access and the next-tick scheduler.
     */
    CraftEngineProviderAdapter(
            Plugin hostPlugin,
            String providerVersion,
            Consumer<String> infoLogger,
            Consumer<String> warningLogger,
            Runnable reloadInvalidateCallback,
            CraftEngineAccess api,
            Consumer<Runnable> nextTick) {
        this.hostPlugin = Objects.requireNonNull(hostPlugin, "hostPlugin");
        this.providerVersion = Objects.requireNonNull(providerVersion, "providerVersion");
        this.infoLogger = Objects.requireNonNull(infoLogger, "infoLogger");
        this.warningLogger = Objects.requireNonNull(warningLogger, "warningLogger");
        this.reloadInvalidateCallback = Objects.requireNonNull(reloadInvalidateCallback, "reloadInvalidateCallback");
        this.api = Objects.requireNonNull(api, "api");
        this.nextTick = Objects.requireNonNull(nextTick, "nextTick");
    }

    /**
     * Registers the event listeners and performs an initial readiness check.
     */
    public synchronized void initialize(PluginManager pluginManager) {
        this.pluginManager = Objects.requireNonNull(pluginManager, "pluginManager");
        pluginManager.registerEvents(this, hostPlugin);
        // Forces a registry check at once, so an already-loaded CraftEngine can become READY
        // during initialization.
        refreshReadinessFromRegistry(false);
    }

    /** Re-checks CraftEngine's lifecycle and item registry; the argument is ignored. */
    public synchronized void refreshReadinessFromRegistry(boolean invalidateCachesOnReadyTransition) {
        // Always passes true, so a refresh while READY still re-reads the loaded item count.
        reconcileReadiness(true);
    }

    private ProviderStatus reconcileReadiness(boolean invalidateOnReadyTransition) {
        if (currentStatus == ProviderStatus.ABSENT) return currentStatus;

        try {
            // Checked before the lifecycle, so a plugin disabled without a disable event still
            // becomes ABSENT.
            if (pluginManager != null && !pluginManager.isPluginEnabled(PLUGIN_NAME)) {
                markDisabled();
                return currentStatus;
            }
            CraftEngineAccess.Lifecycle lifecycle = api.lifecycle();
            if (lifecycle.disabled()) {
                markDisabled();
                return currentStatus;
            }
            if (lifecycle.reloading()) {
                if (!nativeReloading) {
                    beginReload();
                }
                nativeReloading = true;
                currentStatus = ProviderStatus.LOADING;
                return currentStatus;
            }

            nativeReloading = false;
            // Covers startup and partial loads; any pending reload flags are kept until the engine
            // is fully loaded.
            if (lifecycle.initializing() || !lifecycle.fullyLoaded()) {
                currentStatus = ProviderStatus.LOADING;
                return currentStatus;
            }
            if (completionDeferred) {
                currentStatus = ProviderStatus.LOADING;
                return currentStatus;
            }
            // The lifecycle reports that loading is done, but no reload event arrived, so the
            // reload is treated as failed.
            if (awaitingCompletion && !completionObserved) {
                fail("reload ended without a successful CraftEngineReloadEvent", null);
                return currentStatus;
            }
            // FAILED persists until a reload event is observed. For example, a build exception
            // sets FAILED, and status() keeps returning FAILED until onCraftEngineReload runs and
            // finishReload reconciles.
            if (currentStatus == ProviderStatus.FAILED && !completionObserved) {
                return currentStatus;
            }

            // status() passes false, so polling while READY skips the registry count; refreshes
            // and finishReload pass true.
            boolean shouldCheckRegistry = invalidateOnReadyTransition || currentStatus != ProviderStatus.READY;
            if (shouldCheckRegistry) {
                int loaded = api.loadedItemCount();
                boolean wasReady = currentStatus == ProviderStatus.READY;
                boolean reloadCompleted = awaitingCompletion;
                currentStatus = ProviderStatus.READY;
                awaitingCompletion = false;
                completionObserved = false;
                if (!wasReady) {
                    infoLogger.accept("CraftEngine provider (" + providerVersion
                            + ") READY (" + loaded + " items).");
                    // Caches are invalidated again on completion only when this READY ends a
                    // reload; the first READY after startup does not trigger it.
                    if (reloadCompleted) reloadInvalidateCallback.run();
                }
            }
            return currentStatus;
        } catch (Exception | LinkageError error) {
            fail("readiness check", error);
            return currentStatus;
        }
    }

    private void beginReload() {
        if (currentStatus == ProviderStatus.ABSENT) return;
        currentStatus = ProviderStatus.LOADING;
        awaitingCompletion = true;
        completionObserved = false;
        completionDeferred = false;
        // Makes any finishReload scheduled for an earlier reload do nothing.
        completionSequence++;
        reloadInvalidateCallback.run();
    }

    /** Marks the provider ABSENT, invalidates caches and unregisters its listeners. */
    public synchronized void markDisabled() {
        if (currentStatus == ProviderStatus.ABSENT) return;
        currentStatus = ProviderStatus.ABSENT;
        completionSequence++;
        reloadInvalidateCallback.run();
        // Stops all event delivery; because ABSENT is terminal, this adapter never becomes READY
        // again.
        HandlerList.unregisterAll(this);
        warningLogger.accept(PLUGIN_NAME + " disabled; provider is ABSENT.");
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public synchronized void onCraftEngineReload(CraftEngineReloadEvent event) {
        if (currentStatus == ProviderStatus.ABSENT) return;
        beginReload();
        // Marking the reload as already running stops a status() poll before the next tick from
        // calling beginReload again and resetting completionObserved.
        nativeReloading = true;
        completionObserved = true;
        completionDeferred = true;
        // This is a second increment after beginReload's. For example, 4 becomes 5 and then 6, and
        // 6 is captured; a later reload event or markDisabled changes the counter, so
        // finishReload(6) then returns immediately.
        long sequence = ++completionSequence;
        try {
            nextTick.accept(() -> finishReload(sequence));
        } catch (Exception | LinkageError error) {
            // Clears the pending flags so reconciliation does not wait for a completion that was
            // never scheduled.
            completionDeferred = false;
            completionObserved = false;
            fail("scheduling reload readiness", error);
        }
    }

    private synchronized void finishReload(long sequence) {
        if (currentStatus == ProviderStatus.ABSENT || sequence != completionSequence) return;
        completionDeferred = false;
        // Lets reconcileReadiness re-read the lifecycle as if fresh; with completionObserved still
        // set, a fully loaded engine reaches READY.
        nativeReloading = false;
        reconcileReadiness(true);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPluginDisable(PluginDisableEvent event) {
        // Compares names case-insensitively; the lock is taken inside markDisabled.
        if (PLUGIN_NAME.equalsIgnoreCase(event.getPlugin().getName())) markDisabled();
    }

    @Override
    public String providerName() {
        return "craftengine";
    }

    @Override
    public synchronized ProviderStatus status() {
        return reconcileReadiness(false);
    }

    @Override
    public boolean hasAuthoritativeNativeIdCheck() {
        return true;
    }

    /** Warning only. CraftEngine owns its config and Allium never edits providers. */
    @Override
    public synchronized List<String> configurationWarnings(Set<String> managedItemIds)
            throws ReflectiveOperationException {
        // Returns no warnings unless the provider is READY.
        if (status() != ProviderStatus.READY) return List.of();
        List<String> warnings = new ArrayList<>();
        // IDs are sorted so warnings come out in a stable order. IDs that are not full
        // namespace:id are skipped, and reflection exceptions reach the caller without changing
        // the status.
        for (String id : managedItemIds.stream().sorted().toList()) {
            if (!NATIVE_ID.matcher(id).matches() || !api.hasResetUpdater(id)) continue;
            warnings.add("Allium-managed CraftEngine item '" + id
                    + "' has a reset updater. Stock CE 26.9.1/26.9.2 resets lose stack quantity (7 -> 1), even with metadata retention. Every reset in its version chain must retain "
                    + "keep_components: [minecraft:custom_data] and keep_tags: [PublicBukkitValues], and use a verified count-preserving provider fix (buildItem(context, item.count())). See docs/s05-provider-matrix.md; Allium does not fingerprint the installed binary or edit provider configuration.");
        }
        // The returned list is unmodifiable.
        return List.copyOf(warnings);
    }

    @Override
    public synchronized ResolutionResult createItem(String id) {
        ProviderKey key = ProviderKey.of(providerName(), id);
        ProviderStatus readiness = status();
        if (readiness != ProviderStatus.READY) return unavailable(key, readiness);
        // Rejected before calling the API, so one-segment aliases are never looked up.
        if (!NATIVE_ID.matcher(key.id()).matches()) {
            return ResolutionResult.unknownId(key,
                    "CraftEngine requires a full namespace:id");
        }

        try {
            ItemStack built = api.build(key.id());
            // Status is re-checked after building, so an item built while the lifecycle changed is
            // reported as unavailable instead of resolved.
            readiness = status();
            if (readiness != ProviderStatus.READY) return unavailable(key, readiness);
            // Null, air or an amount below 1 is treated as an unknown ID rather than a failure.
            if (built == null || built.getType().isAir() || built.getAmount() < 1) {
                return ResolutionResult.unknownId(key, "Unknown CraftEngine item: " + key.id());
            }
            // Returns a clone so callers that change the result do not alter the stack the API
            // returned.
            return ResolutionResult.resolved(key, built.clone());
        } catch (Exception | LinkageError error) {
            fail("building " + key, error);
            return ResolutionResult.providerFailed(key, "CraftEngine failed to build " + key.id());
        }
    }

    private ResolutionResult unavailable(ProviderKey key, ProviderStatus readiness) {
        if (readiness == ProviderStatus.ABSENT) {
            return ResolutionResult.providerAbsent(key, "CraftEngine is disabled or absent");
        }
        if (readiness == ProviderStatus.LOADING) {
            return ResolutionResult.providerLoading(key, "CraftEngine is loading or reloading");
        }
        // Any status other than ABSENT or LOADING reaching here is FAILED.
        return ResolutionResult.providerFailed(key, "CraftEngine adapter failed; awaiting successful reload");
    }

    @Override
    public synchronized Optional<String> identifyItemId(ItemStack stack) {
        // Invalid stacks are rejected before status() is called, so they never trigger
        // reconciliation.
        if (stack == null || stack.getType().isAir() || stack.getAmount() < 1
                || status() != ProviderStatus.READY) {
            return Optional.empty();
        }
        try {
            String id = api.nativeId(stack);
            if (status() != ProviderStatus.READY) return Optional.empty();
            // IDs that are not full namespace:id are reported as unidentified.
            return id == null || !NATIVE_ID.matcher(id).matches()
                    ? Optional.empty()
                    : Optional.of(id);
        } catch (Exception | LinkageError error) {
            fail("reading native item ID", error);
            return Optional.empty();
        }
    }

    /**
     * Logs only on the transition into FAILED, so repeated errors produce one warning; a null
     * error omits the exception detail.
     */
    private void fail(String operation, Throwable error) {
        boolean changed = currentStatus != ProviderStatus.FAILED;
        currentStatus = ProviderStatus.FAILED;
        if (changed) {
            warningLogger.accept("CraftEngine provider (" + providerVersion + ") FAILED: "
                    + operation + (error == null ? "" : " (" + error.getClass().getSimpleName()
                    + ": " + error.getMessage() + ")"));
        }
    }
}
