/*
 * Adapts the Oraxen plugin to the item-provider interface, deciding readiness by polling whether
 * Oraxen's item registry has been published. initialize registers the adapter for Oraxen's
 * items-loaded event and Bukkit's plugin-disable event and takes a first reading right away. Each
 * later status() call probes again unless the status is FAILED or ABSENT. An unpublished registry
 * means LOADING, a published one with a non-null name set means READY, and a loaded event with no
 * published registry means FAILED. Drops into LOADING, FAILED or ABSENT, and each loaded event,
 * bump a generation counter and run the invalidate callback, which createItem checks around a
 * build.
 */
package codes.castled.allium.item.provider.oraxen;

import codes.castled.allium.item.ItemProviderAdapter;
import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.item.ProviderStatus;
import codes.castled.allium.item.ResolutionResult;

import io.th0rgal.oraxen.api.OraxenItems;
import io.th0rgal.oraxen.api.events.OraxenItemsLoadedEvent;
import io.th0rgal.oraxen.items.ItemBuilder;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * Oraxen provider: decides readiness by probing the OraxenItems registry
 * field and resolves or identifies items through the OraxenItems API.
 */
public final class OraxenProviderAdapter implements ItemProviderAdapter, Listener {

  /**
   * The disable-event check compares this against the disabled plugin's name with case-sensitive
   * equals.
   */
  public static final String PLUGIN_NAME = "Oraxen";

  /**
   * A reflective exception from registryInitialized, raised when the probe rejects Oraxen's
   * layout, is turned into FAILED by refreshReadiness.
   */
  interface NativeApi {
    boolean registryInitialized() throws ReflectiveOperationException;
    Set<String> itemNames();
    ItemStack build(String id);
    String identify(ItemStack stack);
  }

  private static final class PinnedApi implements NativeApi {

    /**
     * Selects the probe's layout. The snapshot layout applies only when the trimmed version is
     * exactly 1.220.1, so " 1.220.1 " picks the snapshot and 1.220.2 picks the plain map.
     */
    private final boolean snapshotRegistry;
    /**
     * Created on the first readiness check. If its constructor throws, it stays null and the next
     * check tries again.
     */
    private OraxenRegistryProbe probe;

    private PinnedApi(String version) {
      snapshotRegistry = version.trim().equals("1.220.1");
    }

    @Override
    public boolean registryInitialized() throws ReflectiveOperationException {
      if (probe == null) {
        probe = new OraxenRegistryProbe(OraxenItems.class, snapshotRegistry);
      }
      return probe.published();
    }

    @Override
    public Set<String> itemNames() {
      return OraxenItems.getNames();
    }

    @Override
    public ItemStack build(String id) {
      ItemBuilder builder = OraxenItems.getItemById(id);
      // A null builder means no item has that ID, and createItem reports it as an unknown ID.
      return builder == null ? null : builder.build();
    }

    @Override
    public String identify(ItemStack stack) {
      return OraxenItems.getIdByItem(stack);
    }
  }

  private final Plugin hostPlugin;
  private final String providerVersion;
  private final Consumer<String> infoLogger;
  private final Consumer<String> warningLogger;
  private final Runnable invalidateCallback;
  private final NativeApi api;
  /**
   * Stays null until initialize, and while it is null, status() cannot detect a disabled Oraxen.
   */
  private PluginManager pluginManager;

  /**
   * Once this is ABSENT, status() and the loaded-event handler return without changing it.
   */
  private ProviderStatus currentStatus = ProviderStatus.LOADING;
  private long generation;

  public OraxenProviderAdapter(
      Plugin hostPlugin,
      String providerVersion,
      Consumer<String> infoLogger,
      Consumer<String> warningLogger,
      Runnable reloadInvalidateCallback) {
    this(
        hostPlugin,
        providerVersion,
        infoLogger,
        warningLogger,
        reloadInvalidateCallback,
        new PinnedApi(providerVersion));
  }

  OraxenProviderAdapter(
      Plugin hostPlugin,
      String providerVersion,
      Consumer<String> infoLogger,
      Consumer<String> warningLogger,
      Runnable reloadInvalidateCallback,
      NativeApi api) {
    this.hostPlugin = Objects.requireNonNull(hostPlugin, "hostPlugin");
    this.providerVersion = Objects.requireNonNull(providerVersion, "providerVersion");
    this.infoLogger = Objects.requireNonNull(infoLogger, "infoLogger");
    this.warningLogger = Objects.requireNonNull(warningLogger, "warningLogger");
    this.invalidateCallback =
        Objects.requireNonNull(reloadInvalidateCallback, "reloadInvalidateCallback");
    this.api = Objects.requireNonNull(api, "api");
  }

  /**
   * There is no deferred check here. The status() call at the end may already set ABSENT, LOADING,
   * READY or FAILED before initialize returns.
   */
  public synchronized void initialize(PluginManager pluginManager) {
    this.pluginManager = Objects.requireNonNull(pluginManager, "pluginManager");
    pluginManager.registerEvents(this, hostPlugin);
    status();
  }

  private void invalidate() {
    generation++;
    invalidateCallback.run();
  }

  /**
   * loadCompleted distinguishes the callers. Example: from status(), an unpublished registry while
   * READY gives LOADING and one invalidation. After a loaded event, the same registry gives
   * FAILED, since the event claims the load is done. There is no ABSENT guard here because both
   * callers check for ABSENT first.
   */
  private void refreshReadiness(boolean loadCompleted) {
    try {
      if (!api.registryInitialized()) {
        if (loadCompleted) {
          fail("completing item load", new IllegalStateException(
              "OraxenItemsLoadedEvent fired without an initialized registry"));
          return;
        }
        if (currentStatus != ProviderStatus.LOADING) {
          currentStatus = ProviderStatus.LOADING;
          invalidate();
        }
        return;
      }
      // A null name set counts as a failure, and the set is used only for its size in the log.
      Set<String> names = Objects.requireNonNull(api.itemNames(), "Oraxen getNames registry is null");
      if (currentStatus != ProviderStatus.READY) {
        currentStatus = ProviderStatus.READY;
        infoLogger.accept("Oraxen provider (" + providerVersion
            + ") READY (" + names.size() + " items).");
      }
    } catch (ReflectiveOperationException | RuntimeException | LinkageError t) {
      fail("reading verified " + providerVersion + " readiness/registry", t);
    }
  }

  /**
   * status() does not probe from FAILED, so only a later loaded event or a disable changes it.
   */
  private void fail(String operation, Throwable t) {
    currentStatus = ProviderStatus.FAILED;
    invalidate();
    warningLogger.accept("Oraxen provider (" + providerVersion + ") FAILED "
        + operation + ": " + t.getClass().getSimpleName() + ": " + t.getMessage());
  }

  /**
   * MONITOR runs after other listeners. It invalidates even if the status stays READY, because the
   * item set may have changed.
   */
  @EventHandler(priority = EventPriority.MONITOR)
  public synchronized void onOraxenItemsLoaded(OraxenItemsLoadedEvent event) {
    if (currentStatus == ProviderStatus.ABSENT) {
      return;
    }
    invalidate();
    refreshReadiness(true);
  }

  /**
   * This event fires for every plugin, so the name check limits it to Oraxen.
   */
  @EventHandler(priority = EventPriority.MONITOR)
  public void onPluginDisable(PluginDisableEvent event) {
    if (PLUGIN_NAME.equals(event.getPlugin().getName())) {
      markDisabled();
    }
  }

  /**
   * Repeated calls do nothing, and unregistering all handlers means no event can move the provider
   * out of ABSENT.
   */
  public synchronized void markDisabled() {
    if (currentStatus == ProviderStatus.ABSENT) {
      return;
    }
    currentStatus = ProviderStatus.ABSENT;
    invalidate();
    HandlerList.unregisterAll(this);
    warningLogger.accept("Oraxen was disabled; provider is ABSENT.");
  }

  @Override
  public String providerName() {
    return "oraxen";
  }

  @Override
  public boolean hasAuthoritativeNativeIdCheck() {
    return true;
  }

  /**
   * Polls the registry on every call, so two consecutive calls can return different statuses and
   * move the generation.
   */
  @Override
  public synchronized ProviderStatus status() {
    if (currentStatus == ProviderStatus.ABSENT) {
      return currentStatus;
    }
    if (pluginManager != null && !pluginManager.isPluginEnabled(PLUGIN_NAME)) {
      markDisabled();
    }
    if (currentStatus != ProviderStatus.ABSENT && currentStatus != ProviderStatus.FAILED) {
      refreshReadiness(false);
    }
    return currentStatus;
  }

  /**
   * Maps a non-READY status to its result kind. Passing READY is a caller error.
   */
  private ResolutionResult unavailable(ProviderKey key, ProviderStatus status) {
    return switch (status) {
      case ABSENT -> ResolutionResult.providerAbsent(key, "Oraxen is not installed or enabled");
      case LOADING -> ResolutionResult.providerLoading(
          key, "Oraxen item registry has not initialized");
      case FAILED -> ResolutionResult.providerFailed(
          key, "Oraxen provider is FAILED; see its lifecycle diagnostic");
      case READY -> throw new IllegalArgumentException("READY is available");
    };
  }

  /**
   * After the build, a non-READY status takes precedence, and then a changed generation gives a
   * retryable LOADING result. The key keeps the untrimmed ID, while the build and messages use the
   * trimmed ID.
   */
  @Override
  public synchronized ResolutionResult createItem(String id) {
    ProviderKey key = ProviderKey.of("oraxen", id);
    ProviderStatus state = status();
    if (state != ProviderStatus.READY) {
      return unavailable(key, state);
    }
    long before = generation;
    try {
      ItemStack built = api.build(id.trim());
      ProviderStatus after = status();
      if (after != ProviderStatus.READY) {
        return unavailable(key, after);
      }
      if (before != generation) {
        return ResolutionResult.providerLoading(
            key, "Oraxen registry changed while building; retry resolution");
      }
      if (built == null || built.getType().isAir()) {
        return ResolutionResult.unknownId(
            key, "Unknown or empty Oraxen item ID: '" + id.trim() + "'");
      }
      // Clones the built stack so the result holds its own copy.
      return ResolutionResult.resolved(key, built.clone());
    } catch (RuntimeException | LinkageError t) {
      // An exception while building one ID marks the whole provider FAILED.
      fail("building '" + id.trim() + "'", t);
      return unavailable(key, ProviderStatus.FAILED);
    }
  }

  /**
   * Empty covers a null or air stack, a non-READY provider, and a null or blank Oraxen ID alike.
   * An exception also fails the provider.
   */
  @Override
  public synchronized Optional<String> identifyItemId(ItemStack stack) {
    if (stack == null || stack.getType().isAir() || status() != ProviderStatus.READY) {
      return Optional.empty();
    }
    try {
      String id = api.identify(stack);
      return id == null || id.isBlank() ? Optional.empty() : Optional.of(id);
    } catch (RuntimeException | LinkageError t) {
      fail("identifying native item", t);
      return Optional.empty();
    }
  }
}
