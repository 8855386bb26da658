package codes.castled.allium.item.library;

import codes.castled.allium.core.FaultInjection;
import codes.castled.allium.scheduler.BoundedPools;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

import org.bukkit.entity.Player;
import org.bukkit.profile.PlayerProfile;

/**
 * Resolves a skull owner name to a player profile.
 *
 * <p>The resolver prefers an online player's profile, then a cached one, then a remote lookup run on a
 * bounded pool. Only one lookup per name is in flight at a time, and lookups can be limited per minute.
 * Every failure, timeout, rate limit or full queue yields a degraded name-only profile with a warning
 * instead of an error. A profile that fails the {@code hasSkin} check is kept but marked degraded.
 */
public final class SkullProfiles implements AutoCloseable {

  /** A resolved skull profile, with a warning when it is degraded. */
  public record Resolved(PlayerProfile profile, String warning, boolean degraded) {
    public Resolved(PlayerProfile profile) {
      this(profile, null, false);
    }
  }

  /** Counters for skull resolution. */
  public record Stats(long onlineHits, long cacheHits, long sharedLookups, long remoteLookups,
      long resolved, long noSkin, long timeouts, long failures, long rateLimited,
      long queueRejected) {
  }

  /** External profile lookup, given a cleaned player name. */
  @FunctionalInterface
  public interface Lookup {
    CompletableFuture<PlayerProfile> lookup(String name);
  }

  /** Delay of the injected slow-lookup fault. */
  public static final long SLOW_FAULT_MILLIS = 2000;
  /** Longest time a degraded profile stays cached. */
  public static final long NO_SKIN_RETRY_MILLIS = 60_000;

  private final Map<String, CompletableFuture<Resolved>> inFlight = new ConcurrentHashMap<>();
  private final Map<String, long[]> expiry = new ConcurrentHashMap<>();
  private final Function<String, Player> onlinePlayers;
  private final Function<String, PlayerProfile> nameOnly;
  private final Predicate<PlayerProfile> hasSkin;
  private final Lookup lookup;
  private final long timeoutMillis;
  private final long ttlMillis;
  private final int capacity;
  private final int maxLookupsPerMinute;
  private final LongSupplier clock;
  private final Map<String, Resolved> cache;
  private final ThreadPoolExecutor executor;
  private final AtomicLong noSkin = new AtomicLong();
  private final ArrayDeque<Long> recentLookups = new ArrayDeque<>();
  private final AtomicLong onlineHits = new AtomicLong();
  private final AtomicLong cacheHits = new AtomicLong();
  private final AtomicLong sharedLookups = new AtomicLong();
  private final AtomicLong remoteLookups = new AtomicLong();
  private final AtomicLong resolvedCount = new AtomicLong();
  private final AtomicLong timeouts = new AtomicLong();
  private final AtomicLong failures = new AtomicLong();
  private final AtomicLong rateLimited = new AtomicLong();
  private final AtomicLong queueRejected = new AtomicLong();

  /** Settings of the default skull-lookup pool. */
  public static final String POOL_NAME = "Allium-SkullLookup";
  public static final int POOL_THREADS = 2;
  public static final int POOL_QUEUE = 32;

  /** No lookup limit; every profile counts as having a skin. */
  public SkullProfiles(Function<String, Player> onlinePlayers,
      Function<String, PlayerProfile> nameOnly, Lookup lookup, long timeoutMillis, long ttlMillis,
      int capacity, LongSupplier clock) {
    this(onlinePlayers, nameOnly, lookup, timeoutMillis, ttlMillis, capacity, clock, 0,
        profile -> true);
  }

  /**
   * Beyond {@code maxLookupsPerMinute} remote lookups in a minute the next request degrades at once.
   * A value of {@code 0} or less disables the limit.
   */
  public SkullProfiles(Function<String, Player> onlinePlayers,
      Function<String, PlayerProfile> nameOnly, Lookup lookup, long timeoutMillis, long ttlMillis,
      int capacity, LongSupplier clock, int maxLookupsPerMinute) {
    this(onlinePlayers, nameOnly, lookup, timeoutMillis, ttlMillis, capacity, clock,
        maxLookupsPerMinute, profile -> true);
  }

  /** A profile failing {@code hasSkin} is returned as degraded. Uses the default bounded pool. */
  public SkullProfiles(Function<String, Player> onlinePlayers,
      Function<String, PlayerProfile> nameOnly, Lookup lookup, long timeoutMillis, long ttlMillis,
      int capacity, LongSupplier clock, int maxLookupsPerMinute, Predicate<PlayerProfile> hasSkin) {
    this(onlinePlayers, nameOnly, lookup, timeoutMillis, ttlMillis, capacity, clock,
        maxLookupsPerMinute, hasSkin,
        BoundedPools.create(POOL_NAME, POOL_THREADS, POOL_QUEUE));
  }

  /** Runs remote lookups on the given executor. */
  public SkullProfiles(Function<String, Player> onlinePlayers,
      Function<String, PlayerProfile> nameOnly, Lookup lookup, long timeoutMillis, long ttlMillis,
      int capacity, LongSupplier clock, int maxLookupsPerMinute, Predicate<PlayerProfile> hasSkin,
      ThreadPoolExecutor executor) {
    this.maxLookupsPerMinute = maxLookupsPerMinute;
    this.hasSkin = Objects.requireNonNull(hasSkin, "hasSkin");
    this.onlinePlayers = Objects.requireNonNull(onlinePlayers, "onlinePlayers");
    this.nameOnly = Objects.requireNonNull(nameOnly, "nameOnly");
    this.lookup = Objects.requireNonNull(lookup, "lookup");
    this.timeoutMillis = timeoutMillis;
    this.ttlMillis = ttlMillis;
    // A capacity of 0 or less is raised to 1, so a stored profile is always kept at least until
    // the next store.
    this.capacity = Math.max(1, capacity);
    this.clock = Objects.requireNonNull(clock, "clock");
    this.cache = new LinkedHashMap<>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, Resolved> eldest) {
        // LinkedHashMap in access order makes the eldest entry the least recently read, so the map
        // evicts like an LRU. Its expiry is dropped with it so that map does not grow without
        // bound.
        boolean evict = size() > SkullProfiles.this.capacity;
        if (evict) {
          SkullProfiles.this.expiry.remove(eldest.getKey());
        }
        return evict;
      }
    };
    this.executor = Objects.requireNonNull(executor, "executor");
  }

  /** Resolves an owner name to a profile; only an invalid name throws. Never blocks. */
  public CompletableFuture<Resolved> resolve(String rawName) {
    // Leading and trailing spaces are dropped before validation, but the error message quotes the
    // raw input as given.
    String name = rawName.trim();
    if (!name.matches("[A-Za-z0-9_]{1,16}")) {
      throw new ItemBuildException("owner: '" + rawName + "' is not a valid player name");
    }
    // The online check runs before the cache, so a player who is online always gets the live
    // profile and never a stale cached one.
    Player online = onlinePlayers.apply(name);
    if (online != null) {
      onlineHits.incrementAndGet();
      // Online profiles are neither cached nor counted as resolved. They are checked for a skin on
      // each call.
      return CompletableFuture.completedFuture(checked(name, online.getPlayerProfile()));
    }

    // Cache and in-flight keys ignore case, so "Steve" and "steve" share one entry and one lookup.
    String key = name.toLowerCase(Locale.ROOT);
    Resolved cached = cached(key);
    if (cached != null) {
      cacheHits.incrementAndGet();
      return CompletableFuture.completedFuture(cached);
    }

    CompletableFuture<Resolved> mine;
    // The get and put must happen under one lock. Otherwise two callers could both see no entry
    // and start duplicate lookups.
    synchronized (inFlight) {
      CompletableFuture<Resolved> existing = inFlight.get(key);
      if (existing != null) {
        sharedLookups.incrementAndGet();
        return existing;
      }
      mine = new CompletableFuture<>();
      inFlight.put(key, mine);
    }
    // Concurrent requests for the same name share this lookup until it completes.
    mine.whenComplete((r, e) -> inFlight.remove(key, mine));
    // The whenComplete hook is attached before start, because start can complete the future at
    // once (rate limit or rejected queue). The hook then runs immediately.
    start(name, key, mine);
    return mine;
  }

  /** A snapshot of the resolution counters. */
  public Stats stats() {
    return new Stats(onlineHits.get(), cacheHits.get(), sharedLookups.get(), remoteLookups.get(),
        resolvedCount.get(), noSkin.get(), timeouts.get(), failures.get(), rateLimited.get(),
        queueRejected.get());
  }

  /** Marks a profile without a skin as degraded. */
  private Resolved checked(String name, PlayerProfile profile) {
    if (hasSkin.test(profile)) {
      return new Resolved(profile);
    }
    noSkin.incrementAndGet();
    return new Resolved(profile, "the skin for " + name + " could not be resolved "
        + "(the server returned a profile without one; an offline-mode server resolves names to offline profiles)", true);
  }

  /** Runs a remote lookup on the pool, completing {@code result} with a fallback on any failure. */
  private void start(String name, String key, CompletableFuture<Resolved> result) {
    // The rate limit is checked before the pool, so a limited request never takes a queue slot and
    // is not counted as a remote lookup.
    if (!admitLookup()) {
      rateLimited.incrementAndGet();
      result.complete(fallback(name, "the limit of "
          + maxLookupsPerMinute + " profile lookups per minute was reached"));
      return;
    }
    remoteLookups.incrementAndGet();
    try {
      // Only results that reach checked are stored. Fallbacks from timeout, failure, rate limit or
      // a full queue are not cached, so the next request tries again.
      executor.execute(() -> {
        try {
          // The timed get bounds how long a pool thread waits. The lookup itself is not cancelled,
          // and a hung lookup ties up a thread for timeoutMillis each time.
          PlayerProfile profile = remote(name).get(timeoutMillis, TimeUnit.MILLISECONDS);
          if (profile == null) {
            failures.incrementAndGet();
            result.complete(fallback(name, "no profile was found"));
            return;
          }
          Resolved resolved = checked(name, profile);
          store(key, resolved);
          resolvedCount.incrementAndGet();
          result.complete(resolved);
        } catch (TimeoutException e) {
          timeouts.incrementAndGet();
          result.complete(fallback(name, "the lookup timed out after "
              + timeoutMillis + " ms"));
        } catch (InterruptedException e) {
          // Restoring the interrupt flag lets the pool see the interruption, for example during
          // shutdownNow.
          Thread.currentThread().interrupt();
          failures.incrementAndGet();
          result.complete(fallback(name, "the lookup was interrupted"));
        } catch (Exception e) {
          // Report the cause rather than the ExecutionException wrapping it.
          failures.incrementAndGet();
          Throwable cause = e instanceof ExecutionException
              && e.getCause() != null ? e.getCause() : e;
          result.complete(fallback(name, "the lookup failed ("
              + cause.getClass().getSimpleName() + ")"));
        }
      });
    } catch (RejectedExecutionException e) {
      queueRejected.incrementAndGet();
      result.complete(fallback(name, "too many skull lookups are queued"));
    }
  }

  /** The remote lookup, wrapped by the injectable hang and slow faults. */
  private CompletableFuture<PlayerProfile> remote(String name) {
    if (FaultInjection.trip("skull.lookup-hang")) {
      // A lookup that never answers.
      return new CompletableFuture<>();
    }
    if (FaultInjection.trip("skull.lookup-slow")) {
      // A lookup that answers with a name-only profile after a delay.
      return new CompletableFuture<PlayerProfile>()
          .completeOnTimeout(nameOnly.apply(name), SLOW_FAULT_MILLIS, TimeUnit.MILLISECONDS);
    }
    return lookup.lookup(name);
  }

  private Resolved fallback(String name, String reason) {
    return new Resolved(nameOnly.apply(name), "the skin for " + name
        + " could not be resolved (" + reason + ")", true);
  }

  private synchronized Resolved cached(String key) {
    long[] until = expiry.get(key);
    // An entry expires only once the clock passes until, so at until itself it is still served. A
    // key missing from expiry never expires.
    if (until != null && until[0] < clock.getAsLong()) {
      cache.remove(key);
      expiry.remove(key);
      return null;
    }
    return cache.get(key);
  }

  private synchronized void store(String key, Resolved profile) {
    cache.put(key, profile);
    // A degraded profile is retried sooner than a good one.
    long life = profile.degraded() ? Math.min(ttlMillis, NO_SKIN_RETRY_MILLIS) : ttlMillis;
    expiry.put(key, new long[] { clock.getAsLong() + life });
  }

  public int cachedCount() {
    synchronized (this) {
      return cache.size();
    }
  }

  /** Shuts the lookup pool down. */
  @Override
  public void close() {
    // Running lookups are interrupted and queued ones are dropped, so their futures are never
    // completed by the pool.
    executor.shutdownNow();
  }

  /** Applies the per-minute lookup limit without waiting. */
  private synchronized boolean admitLookup() {
    if (maxLookupsPerMinute <= 0) {
      return true;
    }
    long now = clock.getAsLong();
    // This is a sliding 60 s window. A timestamp exactly 60000 ms old is dropped, so with a limit
    // of 2 and lookups at 0 and 1000, a third is admitted at 60000.
    while (!recentLookups.isEmpty() && recentLookups.peekFirst() <= now - 60_000L) {
      recentLookups.pollFirst();
    }
    if (recentLookups.size() >= maxLookupsPerMinute) {
      return false;
    }
    recentLookups.addLast(now);
    return true;
  }
}
