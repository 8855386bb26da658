package codes.castled.allium.naming;

import codes.castled.allium.PluginStart;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Maintains the player-name directory, its in-memory tab-completion cache, and Bukkit join events.
 *
 * <p>Records are persisted on Allium's IO executor rather than from the event thread.
 */
public final class PlayerNameService implements Listener {
  public static final int COMPLETION_LIMIT = 50;
  private final PluginStart plugin;
  private final PlayerNameRepository repository;
  private final NameCache cache;
  private final Executor io;
  private volatile boolean enabled;

  /**
   * Creates the service.
   *
   * @param plugin owning plugin
   * @param repository persistent directory
   * @param capacity completion-cache capacity
   * @param io executor for queries and writes not safe to require on an event thread
   */
  public PlayerNameService(
      PluginStart plugin,
      PlayerNameRepository repository,
      int capacity,
      Executor io) {
    this.plugin = plugin;
    this.repository = repository;
    this.cache = new NameCache(capacity);
    this.io = io;
  }

  /** Migrates the schema, registers listeners, records current players, and warms the cache. */
  public void enable() throws SQLException {
    repository.migrate();
    // Set before warm-up and listeners so their checks see the service as running.
    enabled = true;
    plugin.getServer().getPluginManager().registerEvents(this, plugin);
    // Players already online when enabling get no join event, so they are recorded here.
    for (Player player : plugin.getServer().getOnlinePlayers()) {
      record(player);
    }
    io.execute(
        () -> {
          try {
            // Stops loading once disabled, so a late warm-up does not refill a cleared cache.
            for (NameCache.Entry recent : repository.recent(cache.capacity())) {
              if (!enabled) {
                return;
              }
              cache.put(recent.uuid(), recent.name(), recent.lastSeen());
            }
            plugin
                .logger()
                .info(
                    "Player name index: "
                        + cache.size()
                        + " known names loaded for completion (capacity "
                        + cache.capacity()
                        + ").");
          } catch (SQLException | RuntimeException e) {
            // The index only speeds up completion; a failed warm-up must not disable the plugin.
            plugin.logger().warning("Player name index could not be loaded: " + e.getMessage());
          }
        });
  }

  public void disable() {
    enabled = false;
    HandlerList.unregisterAll(this);
    cache.clear();
  }

  public NameCache cache() {
    return cache;
  }

  /**
   * Returns player names beginning with {@code prefix} that {@code sender} may see: visible online
   * players first, then cached names. Performs no database I/O. Any cache entry that matches a
   * currently online player is judged only by that current player.
   */
  public List<String> complete(CommandSender sender, String prefix, int limit) {
    // Never allocate proportionally to a client-supplied limit.
    int boundedLimit =
        Math.min(Math.max(0, limit), COMPLETION_LIMIT);
    if (boundedLimit == 0) {
      return List.of();
    }
    String p = prefix.toLowerCase(Locale.ROOT);
    Map<UUID, OnlineName> onlineById = new HashMap<>();
    Map<String, Boolean> visibleByName = new HashMap<>();
    LinkedHashSet<String> suggestions = new LinkedHashSet<>();

    for (Player target : plugin.getServer().getOnlinePlayers()) {
      String name = target.getName();
      String lower = name.toLowerCase(Locale.ROOT);
      boolean visible = PlayerNameVisibility.canSee(sender, target);
      onlineById.put(target.getUniqueId(), new OnlineName(name, visible));
      visibleByName.put(lower, visible);
      // Online names are offered first; all online players still go into the maps so cached
      // entries can be judged.
      if (visible && lower.startsWith(p) && suggestions.size() < boundedLimit) {
        suggestions.add(name);
      }
    }
    for (String name :
        cache.complete(
            prefix,
            boundedLimit,
            entry -> {
              // A cached entry for an online player is shown only if visible and still under the
              // current name, hiding stale names.
              OnlineName online = onlineById.get(entry.uuid());
              if (online != null) {
                return online.visible() && online.name().equalsIgnoreCase(entry.name());
              }
              // Offline entry whose name an online player now uses follows that player's
              // visibility; otherwise offline names are visible.
              return visibleByName.getOrDefault(entry.name().toLowerCase(Locale.ROOT), true);
            })) {
      if (suggestions.size() == boundedLimit) {
        break;
      }
      // Case-insensitive dedupe against names already suggested from the online list.
      if (suggestions.stream().noneMatch(name::equalsIgnoreCase)) {
        suggestions.add(name);
      }
    }
    return List.copyOf(suggestions);
  }

  private record OnlineName(String name, boolean visible) {}

  /**
   * Resolves an exact name using the online-player directory, then the database.
   *
   * @param name exact case-insensitive player name
   * @return a future containing the matching identity or empty if unknown
   */
  public CompletableFuture<Optional<NameCache.Entry>> resolve(String name) {
    Player online = plugin.getServer().getPlayerExact(name);
    if (online != null) {
      // An online player is authoritative, so the cache is refreshed with the current time and no
      // query runs.
      NameCache.Entry entry =
          new NameCache.Entry(online.getUniqueId(), online.getName(), System.currentTimeMillis());
      cache.put(entry.uuid(), entry.name(), entry.lastSeen());
      return CompletableFuture.completedFuture(Optional.of(entry));
    }
    // Read before the async lookup, so invalidate only removes this exact observation if it is
    // still current.
    Optional<NameCache.Entry> cached = cache.byName(name);
    CompletableFuture<Optional<NameCache.Entry>> result = new CompletableFuture<>();
    try {
      io.execute(
          () -> {
            try {
              Optional<NameCache.Entry> found = repository.byName(name);
              // A cache miss is not authoritative: the player may simply have been evicted from the
              // bounded completion cache. Only remove the identity observation we actually read
              // when the database contradicts or no longer knows that exact entry.
              if (cached.isPresent()
                  && (found.isEmpty() || !found.get().uuid().equals(cached.get().uuid()))) {
                cache.invalidate(cached.get());
              }
              found.ifPresent(entry -> cache.put(entry.uuid(), entry.name(), entry.lastSeen()));
              result.complete(found);
            } catch (SQLException | RuntimeException e) {
              result.completeExceptionally(e);
            }
          });
    } catch (RejectedExecutionException e) {
      // The executor may reject work during shutdown. Always complete the future so callers are
      // not left waiting.
      result.completeExceptionally(e);
    }
    return result;
  }

  /** Records every join without blocking the Bukkit main thread. */
  @EventHandler(priority = EventPriority.MONITOR)
  public void onJoin(PlayerJoinEvent event) {
    record(event.getPlayer());
  }

  private void record(Player player) {
    UUID id = player.getUniqueId();
    String name = player.getName();
    long now = System.currentTimeMillis();
    // Cache is updated at once; the database write runs later on the IO executor with the same
    // timestamp, so ordering checks in both stores agree.
    cache.put(id, name, now);
    io.execute(
        () -> {
          try {
            repository.record(id, name, now);
          } catch (SQLException e) {
            plugin.logger().warning("Could not record the name of " + name + ": " + e.getMessage());
          }
        });
  }

  /** Refreshes the cached observation time without touching the database. */
  @EventHandler(priority = EventPriority.MONITOR)
  public void onQuit(PlayerQuitEvent event) {
    cache.put(
        event.getPlayer().getUniqueId(), event.getPlayer().getName(), System.currentTimeMillis());
  }
}
