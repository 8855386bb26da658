package codes.castled.allium.naming;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * A bounded, thread-safe cache of recently seen players.
 *
 * <p>Entries are indexed both by UUID and by name to support tab completion and command resolution.
 * The cache evicts the least recently seen entry as soon as the configured capacity is exceeded.
 */
public final class NameCache {
  /**
   * Returns whether {@code name} could belong to one Minecraft username or floodgate-style Bedrock
   * username.
   */
  public static boolean isValidName(String name) {
    // At most 16 characters of letters, digits and underscores, with one optional leading dot; an
    // empty name fails because the class needs at least one character.
    return name != null && name.length() <= 16 && name.matches("\\.?[A-Za-z0-9_]+");
  }

  /** An observed player identity. */
  public record Entry(UUID uuid, String name, long lastSeen) {
    /**
     * Creates an immutable entry.
     *
     * @param uuid the player's UUID
     * @param name the player's current name
     * @param lastSeen epoch milliseconds when the pairing was observed
     */
    public Entry {
      Objects.requireNonNull(uuid, "uuid");
      Objects.requireNonNull(name, "name");
      if (!isValidName(name)) {
        throw new IllegalArgumentException("invalid player name");
      }
    }
  }

  private final int capacity;
  private final Map<UUID, Entry> byUuid = new HashMap<>();
  private final Map<String, Entry> byName = new HashMap<>();
  /**
   * Ordered by lastSeen, with UUID breaking ties so two players seen in the same millisecond are
   * not merged by the set.
   */
  private final NavigableSet<Entry> bySeen =
      new TreeSet<>(Comparator.comparingLong(Entry::lastSeen).thenComparing(Entry::uuid));

  /**
   * Creates a cache with a fixed entry capacity.
   *
   * @param capacity maximum number of players to retain, from 1 to 1,000,000
   */
  public NameCache(int capacity) {
    if (capacity < 1 || capacity > 1000000) {
      throw new IllegalArgumentException("name cache capacity must be from 1 to 1000000");
    }
    this.capacity = capacity;
  }

  public int capacity() {
    return capacity;
  }

  /**
   * Stores or refreshes a player pairing. The method enforces the capacity immediately so an
   * adversarially large player base cannot create unbounded memory pressure.
   *
   * @param uuid player UUID
   * @param name current player name
   * @param seen epoch milliseconds when the pairing was observed
   */
  public synchronized void put(UUID uuid, String name, long seen) {
    Entry incoming = new Entry(uuid, name, seen);
    Entry previous = byUuid.get(uuid);
    Entry owner = byName.get(key(name));
    // Asynchronous SQL resolutions can return in either direction. Only ever move to newer data.
    if ((previous != null && previous.lastSeen() > seen)
        || (owner != null && owner.lastSeen() > seen)) {
      return;
    }
    // Dropping both the UUID's old entry and the name's old owner keeps one entry per UUID and per
    // lowercase name, e.g. a rename frees the old name.
    remove(previous);
    remove(owner);

    byUuid.put(uuid, incoming);
    byName.put(key(name), incoming);
    bySeen.add(incoming);
    // Evicts the oldest observations until size is back to capacity; normally one pass since one
    // entry was added.
    while (byUuid.size() > capacity) {
      remove(bySeen.first());
    }
  }

  private void remove(Entry entry) {
    if (entry != null) {
      // Two-argument removes only delete mappings still pointing to this exact entry, so a newer
      // record sharing the key survives.
      byUuid.remove(entry.uuid(), entry);
      byName.remove(key(entry.name()), entry);
      bySeen.remove(entry);
    }
  }

  public synchronized Optional<Entry> byName(String name) {
    return Optional.ofNullable(byName.get(key(name)));
  }

  public synchronized Optional<Entry> byUuid(UUID uuid) {
    return Optional.ofNullable(byUuid.get(uuid));
  }

  /**
   * Returns names beginning with {@code prefix}, most recently seen first.
   *
   * @param prefix case-insensitive prefix; may be empty
   * @param limit maximum number of names to return
   * @return an immutable, non-null result
   */
  public List<String> complete(String prefix, int limit) {
    return complete(prefix, limit, entry -> true);
  }

  /**
   * Returns names beginning with {@code prefix}, most recently seen first, after applying a
   * visibility predicate.
   *
   * <p>Filtering inside the cache lock is deliberate: hidden records must not consume a completion
   * slot and reveal that additional hidden players exist.
   */
  public synchronized List<String> complete(
      String prefix, int limit, Predicate<Entry> visible) {
    if (limit <= 0) {
      return List.of();
    }
    String p = key(prefix);
    // Presizing is capped at 50 so a large limit never allocates a large list up front.
    List<String> out = new ArrayList<>(Math.min(Math.min(limit, capacity), 50));
    // Newest first; stops once limit matches are found, and invisible entries never take a slot.
    for (Iterator<Entry> it = bySeen.descendingIterator(); it.hasNext() && out.size() < limit; ) {
      Entry entry = it.next();
      if (key(entry.name()).startsWith(p) && visible.test(entry)) {
        out.add(entry.name());
      }
    }
    return List.copyOf(out);
  }

  /**
   * Removes one exact identity observation only if it is still current. A racing asynchronous
   * lookup for a newly joined player must not delete the online player's fresh cache record.
   */
  public synchronized void invalidate(Entry observed) {
    // Equals compares name and lastSeen too, so a refreshed record for the same UUID is left
    // alone.
    if (observed != null && observed.equals(byUuid.get(observed.uuid()))) {
      remove(observed);
    }
  }

  public synchronized int size() {
    return byUuid.size();
  }

  /** Returns up to {@code limit} most recent entries, newest first. */
  public synchronized List<Entry> recent(int limit) {
    // A negative limit gives an empty list since the size check breaks at once.
    List<Entry> out = new ArrayList<>(Math.min(Math.max(limit, 0), bySeen.size()));
    for (Entry entry : bySeen.descendingSet()) {
      if (out.size() >= limit) {
        break;
      }
      out.add(entry);
    }
    return out;
  }

  public synchronized void clear() {
    byUuid.clear();
    byName.clear();
    bySeen.clear();
  }

  private static String key(String name) {
    // Root locale keeps case folding stable regardless of the server's default locale.
    return Objects.requireNonNull(name, "name").toLowerCase(Locale.ROOT);
  }
}
