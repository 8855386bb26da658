/*
 * Adapts the Nexo plugin to the item-provider interface by keeping a status of LOADING, READY,
 * FAILED or ABSENT. initialize registers the adapter for Nexo's pre-load and loaded events and
 * Bukkit's plugin-disable event, and, if Nexo is enabled, schedules a first readiness check.
 * Readiness comes from the NativeApi: while Nexo's loading flag is true the status is LOADING, and
 * otherwise a non-null item-name set makes it READY. Drops into LOADING, FAILED or ABSENT, and
 * each Nexo load event, bump a generation counter and run the invalidate callback. createItem
 * compares that counter around a build to notice a reload that happened in between.
 */
package codes.castled.allium.item.provider.nexo;

import codes.castled.allium.item.ItemProviderAdapter;
import codes.castled.allium.item.ProviderKey;
import codes.castled.allium.item.ProviderStatus;
import codes.castled.allium.item.ResolutionResult;

import com.nexomc.nexo.api.NexoItems;
import com.nexomc.nexo.api.events.NexoItemsLoadedEvent;
import com.nexomc.nexo.api.events.NexoPreItemsLoadEvent;
import com.nexomc.nexo.items.ItemBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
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
 * Nexo provider: tracks Nexo's item-load lifecycle through its events and the
 * static NexoItems.loading flag, and resolves or identifies items through the
 * NexoItems API.
 */
public final class NexoProviderAdapter implements ItemProviderAdapter, Listener {

  /**
   * The disable-event check compares this against the disabled plugin's name with case-sensitive
   * equals.
   */
  public static final String PLUGIN_NAME = "Nexo";

  /**
   * Seam over the Nexo calls the adapter needs: the public constructor supplies PinnedApi, and the
   * package-private constructor accepts any other implementation. A reflective exception from
   * isLoading is turned into FAILED by refreshReadiness.
   */
  interface NativeApi {
    boolean isLoading() throws ReflectiveOperationException;
    Set<String> itemNames();
    ItemStack build(String id);
    String identify(ItemStack stack);
  }

  private static final class PinnedApi implements NativeApi {

    /**
     * Cached after the first lookup that passes validation, so later reads skip the checks. If
     * validation throws, it stays null and the next call retries the lookup.
     */
    private Field loading;

    @Override
    public boolean isLoading() throws ReflectiveOperationException {
      if (loading == null) {
        Field field = NexoItems.class.getDeclaredField("loading");
        // Rejects the field unless it is a static boolean that can be made accessible, so a
        // changed Nexo layout ends as an exception, and thus a FAILED provider, rather than as a
        // wrong reading.
        if (field.getType() != boolean.class
            || !Modifier.isStatic(field.getModifiers())
            || !field.trySetAccessible()) {
          throw new IllegalAccessException(
              "NexoItems.loading must be an accessible static boolean (pinned 1.29.1)");
        }
        loading = field;
      }
      // The field is static, so the receiver passed is null.
      return loading.getBoolean(null);
    }

    @Override
    public Set<String> itemNames() {
      return NexoItems.itemNames();
    }

    @Override
    public ItemStack build(String id) {
      ItemBuilder builder = NexoItems.itemFromId(id);
      // A null builder means Nexo has no item with that ID, and createItem reports the null as an
      // unknown ID.
      return builder == null ? null : builder.build();
    }

    @Override
    public String identify(ItemStack stack) {
      return NexoItems.idFromItem(stack);
    }
  }

  private final Plugin hostPlugin;
  private final String providerVersion;
  private final Consumer<String> infoLogger;
  private final Consumer<String> warningLogger;
  private final Runnable invalidateCallback;
  private final NativeApi api;
  /**
   * Runs the first readiness check later instead of inside initialize. By default this is a task
   * on the Bukkit scheduler.
   */
  private final Consumer<Runnable> scheduleInitialCheck;
  private PluginManager pluginManager;

  /**
   * Once this is ABSENT, the event handlers, status() and refreshReadiness all return without
   * changing it.
   */
  private ProviderStatus currentStatus = ProviderStatus.LOADING;
  /**
   * Stays false until the scheduled initial check or a Nexo load event runs. Until then, status()
   * returns the stored value without calling into Nexo.
   */
  private boolean probingEnabled;
  private long generation;

  public NexoProviderAdapter(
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
        new PinnedApi(),
        task -> hostPlugin.getServer().getScheduler().runTask(hostPlugin, task));
  }

  NexoProviderAdapter(
      Plugin hostPlugin,
      String providerVersion,
      Consumer<String> infoLogger,
      Consumer<String> warningLogger,
      Runnable reloadInvalidateCallback,
      NativeApi api,
      Consumer<Runnable> scheduleInitialCheck) {
    this.hostPlugin = Objects.requireNonNull(hostPlugin, "hostPlugin");
    this.providerVersion = Objects.requireNonNull(providerVersion, "providerVersion");
    this.infoLogger = Objects.requireNonNull(infoLogger, "infoLogger");
    this.warningLogger = Objects.requireNonNull(warningLogger, "warningLogger");
    this.invalidateCallback =
        Objects.requireNonNull(reloadInvalidateCallback, "reloadInvalidateCallback");
    this.api = Objects.requireNonNull(api, "api");
    this.scheduleInitialCheck =
        Objects.requireNonNull(scheduleInitialCheck, "scheduleInitialCheck");
  }

  /**
   * Must be called after construction. Without it, no events arrive, pluginManager stays null so
   * status() never notices a disabled Nexo, and probing never starts.
   */
  public synchronized void initialize(PluginManager pluginManager) {
    this.pluginManager = Objects.requireNonNull(pluginManager, "pluginManager");
    // Listeners are registered first, so a Nexo load event that fires before the scheduled check
    // still updates the status.
    pluginManager.registerEvents(this, hostPlugin);
    if (!pluginManager.isPluginEnabled(PLUGIN_NAME)) {
      markDisabled();
      return;
    }
    try {
      // The task runs outside this synchronized method, so it takes the lock itself. It does
      // nothing if Nexo was disabled in the meantime.
      scheduleInitialCheck.accept(() -> { synchronized (this) {
        if (currentStatus == ProviderStatus.ABSENT) {
          return;
        }
        probingEnabled = true;
        refreshReadiness();
      } } );
    } catch (RuntimeException | LinkageError t) {
      fail("scheduling initial readiness check", t);
    }
  }

  /**
   * Bumps the counter and runs the callback together, so both outside callers and an in-flight
   * createItem learn of the change.
   */
  private void invalidate() {
    generation++;
    invalidateCallback.run();
  }

  /**
   * Callers must hold the lock. Example: from READY with the flag true, the status becomes LOADING
   * with one invalidation, and further calls while loading change nothing. Once the flag clears
   * and itemNames returns 120 names, the status becomes READY and the log shows 120. From FAILED
   * it still probes, which lets onNexoItemsLoaded restore READY.
   */
  private void refreshReadiness() {
    if (currentStatus == ProviderStatus.ABSENT) {
      return;
    }
    try {
      if (api.isLoading()) {
        if (currentStatus != ProviderStatus.LOADING) {
          currentStatus = ProviderStatus.LOADING;
          invalidate();
        }
        return;
      }
      // A null name set counts as a failure, not as an empty registry. The set is used only for
      // its size in the log.
      Set<String> names = Objects.requireNonNull(
          api.itemNames(), "Nexo itemNames registry is null");
      if (currentStatus != ProviderStatus.READY) {
        currentStatus = ProviderStatus.READY;
        infoLogger.accept("Nexo provider (" + providerVersion
            + ") READY (" + names.size() + " items).");
      }
    } catch (ReflectiveOperationException | RuntimeException | LinkageError t) {
      fail("reading pinned 1.29.1 readiness flag/registry", t);
    }
  }

  /**
   * status() does not probe from FAILED, so only a Nexo load event or a disable moves the provider
   * out of this state.
   */
  private void fail(String operation, Throwable t) {
    currentStatus = ProviderStatus.FAILED;
    invalidate();
    warningLogger.accept("Nexo provider (" + providerVersion + ") FAILED "
        + operation + ": " + t.getClass().getSimpleName() + ": " + t.getMessage());
  }

  /**
   * LOWEST runs before other listeners, so the status is LOADING before they see the pre-load
   * event.
   */
  @EventHandler(priority = EventPriority.LOWEST)
  public synchronized void onNexoPreItemsLoad(NexoPreItemsLoadEvent event) {
    if (currentStatus == ProviderStatus.ABSENT) {
      return;
    }
    probingEnabled = true;
    currentStatus = ProviderStatus.LOADING;
    invalidate();
  }

  /**
   * MONITOR runs after other listeners. It invalidates even when the status stays READY, because
   * the item set may have changed.
   */
  @EventHandler(priority = EventPriority.MONITOR)
  public synchronized void onNexoItemsLoaded(NexoItemsLoadedEvent event) {
    if (currentStatus == ProviderStatus.ABSENT) {
      return;
    }
    probingEnabled = true;
    invalidate();
    refreshReadiness();
  }

  /**
   * This event fires for every plugin, so the name check limits it to Nexo.
   */
  @EventHandler(priority = EventPriority.MONITOR)
  public void onPluginDisable(PluginDisableEvent event) {
    if (PLUGIN_NAME.equals(event.getPlugin().getName())) {
      markDisabled();
    }
  }

  /**
   * Repeated calls do nothing. Unregistering every handler of this adapter means no event reaches
   * it afterwards, so nothing in this class leaves ABSENT.
   */
  public synchronized void markDisabled() {
    if (currentStatus == ProviderStatus.ABSENT) {
      return;
    }
    currentStatus = ProviderStatus.ABSENT;
    invalidate();
    HandlerList.unregisterAll(this);
    warningLogger.accept("Nexo was disabled; provider is ABSENT.");
  }

  @Override
  public String providerName() {
    return "nexo";
  }

  /**
   * Every call can change the status and bump the generation. It checks whether Nexo is still
   * enabled, then re-reads readiness unless the status is FAILED or probing is still off.
   */
  @Override
  public synchronized ProviderStatus status() {
    if (currentStatus == ProviderStatus.ABSENT) {
      return currentStatus;
    }
    if (pluginManager != null && !pluginManager.isPluginEnabled(PLUGIN_NAME)) {
      markDisabled();
    }
    if (currentStatus != ProviderStatus.ABSENT
        && currentStatus != ProviderStatus.FAILED
        && probingEnabled) {
      refreshReadiness();
    }
    return currentStatus;
  }

  @Override
  public boolean hasAuthoritativeNativeIdCheck() {
    return true;
  }

  /**
   * Maps a non-READY status to its result kind. Passing READY is a caller error and throws.
   */
  private ResolutionResult unavailable(ProviderKey key, ProviderStatus status) {
    return switch (status) {
      case ABSENT -> ResolutionResult.providerAbsent(key, "Nexo is not installed or enabled");
      case LOADING -> ResolutionResult.providerLoading(
          key, "Nexo is loading or reloading its item registry");
      case FAILED -> ResolutionResult.providerFailed(
          key, "Nexo provider is FAILED; see its lifecycle diagnostic");
      case READY -> throw new IllegalArgumentException("READY is available");
    };
  }

  /**
   * Checks the status before and after the build. A non-READY status afterwards takes precedence.
   * Next, a generation change such as 4 before and 5 after, with READY again, gives a retryable
   * LOADING result instead of an item from the earlier registry.
   */
  @Override
  public synchronized ResolutionResult createItem(String id) {
    // The key keeps the ID as given, while Nexo receives and the messages show the trimmed form.
    ProviderKey key = ProviderKey.of("nexo", id);
    ProviderStatus state = status();
    if (state != ProviderStatus.READY) {
      return unavailable(key, state);
    }
    String nativeId = id.trim();
    long before = generation;
    try {
      ItemStack built = api.build(nativeId);
      ProviderStatus after = status();
      if (after != ProviderStatus.READY) {
        return unavailable(key, after);
      }
      if (before != generation) {
        return ResolutionResult.providerLoading(
            key, "Nexo registry changed while building; retry resolution");
      }
      if (built == null || built.getType().isAir()) {
        return ResolutionResult.unknownId(
            key, "Unknown or empty Nexo item ID: '" + nativeId + "'");
      }
      // Clones the built stack so the result holds its own copy.
      return ResolutionResult.resolved(key, built.clone());
    } catch (RuntimeException | LinkageError t) {
      // An exception while building one ID marks the whole provider FAILED.
      fail("building '" + nativeId + "'", t);
      return unavailable(key, ProviderStatus.FAILED);
    }
  }

  /**
   * Returns empty for a null or air stack, a non-READY provider, or a null or blank Nexo ID. Empty
   * therefore does not tell "not a Nexo item" apart from "provider unavailable", and an exception
   * also fails the provider.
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
