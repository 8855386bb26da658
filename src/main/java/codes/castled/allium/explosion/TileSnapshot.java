package codes.castled.allium.explosion;

import codes.castled.allium.mail.MailItemCodec;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.DyeColor;
import org.bukkit.Nameable;
import org.bukkit.block.Banner;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.Sign;
import org.bukkit.block.Skull;
import org.bukkit.block.banner.Pattern;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.profile.PlayerProfile;
import org.jetbrains.annotations.Nullable;

/**
 * A frozen, serialisable copy of a tile entity. It is captured before the block is blasted away and
 * applied again once the block has been recreated: a chest refilled, a sign re-lettered.
 *
 * <p>Everything is held as plain data - a map of lists, strings, numbers and the item codec's
 * encoded stacks - so the same shape can be written into a configuration section and read back.
 *
 * <p>Sign wax state and non-container inventories are read reflectively. A banner pattern that
 * cannot be restored is skipped rather than failing the whole banner.
 */
public final class TileSnapshot {

    private final Map<String, Object> values;

    private TileSnapshot(Map<String, Object> values) {
        this.values = values;
    }

    /** The snapshot as key/value pairs. */
    public Map<String, Object> values() {
        return values;
    }

    /** Whether this snapshot carries inventory worth filling a regenerated container with. */
    public boolean hasItems() {
        // Only an encoded string counts; capture stores none for an empty or oversized inventory.
        return values.get("items") instanceof String;
    }

    /**
     * Captures a tile entity, or returns {@code null} when it holds nothing worth restoring.
     *
     * <p>Containers, named blocks, signs, banners, heads and spawners are handled.
     */
    @Nullable
    public static TileSnapshot capture(BlockState state, MailItemCodec codec) {
        Map<String, Object> values = new LinkedHashMap<>();

        Inventory inventory = snapshotInventory(state);
        if (inventory != null) {
            ItemStack[] contents = inventory.getContents();
            List<ItemStack> items = new ArrayList<>();
            List<Integer> slots = new ArrayList<>();
            for (int index = 0; index < contents.length; index++) {
                ItemStack item = contents[index];
                // Null, air and zero-amount slots are left out, so "slots" maps each encoded item
                // to its original index rather than being dense.
                if (item != null && !item.getType().isAir() && item.getAmount() >= 1) {
                    items.add(item);
                    slots.add(index);
                }
            }
            // Slots are recorded only when at least one item exists; more than 54 stacks is
            // skipped rather than stored, so an empty or oversized inventory leaves no "items"
            // key.
            if (!items.isEmpty() && items.size() <= 54) {
                values.put("items", codec.encode(items));
                values.put("slots", slots);
            }
        }

        if (state instanceof Nameable nameable && nameable.getCustomName() != null) {
            values.put("name", nameable.getCustomName());
        }

        if (state instanceof Sign sign) {
            values.put("front", side(sign.getSide(Side.FRONT)));
            values.put("back", side(sign.getSide(Side.BACK)));
            // Looked up reflectively, so on a server without isWaxed this yields null and no
            // "waxed" key is written.
            Object waxed = invoke(state, "isWaxed");
            if (Boolean.TRUE.equals(waxed)) {
                values.put("waxed", true);
            }
        }

        if (state instanceof Banner banner && !banner.getPatterns().isEmpty()) {
            List<Map<String, Object>> patterns = new ArrayList<>();
            for (Pattern pattern : banner.getPatterns()) {
                patterns.add(pattern.serialize());
            }
            values.put("patterns", patterns);
        }

        if (state instanceof Skull skull && skull.getOwnerProfile() != null) {
            values.put("profile", skull.getOwnerProfile());
        }

        if (state instanceof CreatureSpawner spawner) {
            Map<String, Object> mob = new LinkedHashMap<>();
            if (spawner.getSpawnedType() != null) {
                mob.put("type", spawner.getSpawnedType().name());
            }
            mob.put("delay", spawner.getDelay());
            mob.put("min-delay", spawner.getMinSpawnDelay());
            mob.put("max-delay", spawner.getMaxSpawnDelay());
            mob.put("count", spawner.getSpawnCount());
            mob.put("max-nearby", spawner.getMaxNearbyEntities());
            mob.put("player-range", spawner.getRequiredPlayerRange());
            mob.put("spawn-range", spawner.getSpawnRange());
            values.put("spawner", mob);
        }

        // Null means no key was captured, so callers need not store or apply anything for a plain
        // block.
        return values.isEmpty() ? null : new TileSnapshot(values);
    }

    /**
     * Applies the snapshot to a tile entity that has just been recreated. Failures while restoring
     * the contents or the spawner settings are reported through {@code warn} instead of thrown.
     */
    public void apply(BlockState state, MailItemCodec codec, Consumer<String> warn) {
        Inventory inventory = snapshotInventory(state);
        if (inventory != null && hasItems()) {
            try {
                List<ItemStack> items = codec.decode((String) values.get("items"));
                List<?> slots = values.get("slots") instanceof List<?> list ? list : List.of();
                for (int index = 0; index < items.size(); index++) {
                    // A missing or non-numeric slot entry falls back to the item's position in the
                    // list, so a snapshot without "slots" fills from slot 0 upwards.
                    int slot = index < slots.size() && slots.get(index) instanceof Number n
                            ? n.intValue() : index;
                    // Slots outside the recreated inventory are dropped silently, which matters
                    // when the new block is smaller than the captured one.
                    if (slot >= 0 && slot < inventory.getSize()) {
                        inventory.setItem(slot, items.get(index));
                    }
                }
            } catch (IOException | RuntimeException exception) {
                warn.accept("the contents of a regenerated " + state.getType().name().toLowerCase(Locale.ROOT)
                        + " could not be read: " + exception.getMessage());
            }
        }

        if (state instanceof Nameable nameable && values.get("name") instanceof String name) {
            nameable.setCustomName(name);
        }

        if (state instanceof Sign sign) {
            apply(sign.getSide(Side.FRONT), values.get("front"));
            apply(sign.getSide(Side.BACK), values.get("back"));
            if (Boolean.TRUE.equals(values.get("waxed"))) {
                invoke(state, "setWaxed", true);
            }
        }

        if (state instanceof Banner banner && values.get("patterns") instanceof List<?> patterns) {
            List<Pattern> restored = new ArrayList<>();
            for (Object raw : patterns) {
                try {
                    if (raw instanceof Pattern pattern) {
                        restored.add(pattern);
                    } else if (raw instanceof Map<?, ?> map) {
                        // Maps arrive either from capture's serialize() or from a configuration
                        // section, whose keys need not be strings.
                        restored.add(new Pattern(stringKeys(map)));
                    }
                } catch (RuntimeException ignored) {
                    // An unknown colour or pattern on this server is dropped rather than the banner.
                }
            }
            // Patterns are always replaced, so an empty or fully unreadable list clears the
            // banner.
            banner.setPatterns(restored);
        }

        if (state instanceof Skull skull && values.get("profile") instanceof PlayerProfile profile) {
            skull.setOwnerProfile(profile);
        }

        if (state instanceof CreatureSpawner spawner && values.get("spawner") instanceof Map<?, ?> mob) {
            try {
                if (mob.get("type") instanceof String type) {
                    // An entity type unknown to this server throws here and skips every later
                    // setting through the catch below.
                    spawner.setSpawnedType(EntityType.valueOf(type));
                }
                // Max delay is set before min delay; setting min first could be rejected when the
                // stored min exceeds the spawner's current max.
                spawner.setMaxSpawnDelay(number(mob.get("max-delay"), spawner.getMaxSpawnDelay()));
                spawner.setMinSpawnDelay(number(mob.get("min-delay"), spawner.getMinSpawnDelay()));
                // Each value falls back to the spawner's current setting when the stored one is
                // absent or not a number.
                spawner.setDelay(number(mob.get("delay"), spawner.getDelay()));
                spawner.setSpawnCount(number(mob.get("count"), spawner.getSpawnCount()));
                spawner.setMaxNearbyEntities(number(mob.get("max-nearby"), spawner.getMaxNearbyEntities()));
                spawner.setRequiredPlayerRange(number(mob.get("player-range"), spawner.getRequiredPlayerRange()));
                spawner.setSpawnRange(number(mob.get("spawn-range"), spawner.getSpawnRange()));
            } catch (RuntimeException exception) {
                warn.accept("a regenerated spawner's settings could not be restored: " + exception.getMessage());
            }
        }
    }

    /**
     * The contained items on their own.
     */
    public List<ItemStack> items(MailItemCodec codec) throws IOException {
        return hasItems() ? codec.decode((String) values.get("items")) : List.of();
    }

    /** Writes this snapshot into a configuration section. */
    public void write(org.bukkit.configuration.ConfigurationSection section) {
        values.forEach(section::set);
    }

    @Nullable
    public static TileSnapshot read(@Nullable org.bukkit.configuration.ConfigurationSection section) {
        if (section == null) {
            return null;
        }
        // Nested sections are turned back into plain maps, the shape capture() produced.
        Map<String, Object> values = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            Object value = section.get(key);
            // Without this, nested values such as "spawner" or a sign side would stay sections and
            // fail the Map checks in apply.
            values.put(key, value instanceof org.bukkit.configuration.ConfigurationSection nested
                    ? nested.getValues(false) : value);
        }
        return values.isEmpty() ? null : new TileSnapshot(values);
    }

    /** Internal: wraps a copy of a value map. */
    static TileSnapshot of(Map<String, Object> values) {
        // Copies the map so later changes by the caller do not alter this snapshot.
        return new TileSnapshot(new LinkedHashMap<>(values));
    }

    /**
     * A block's snapshot inventory: a container's directly, otherwise one found reflectively on the
     * state. Null when the state has none.
     */
    @Nullable
    static Inventory snapshotInventory(BlockState state) {
        if (state instanceof Container container) {
            return container.getSnapshotInventory();
        }
        Object inventory = invoke(state, "getSnapshotInventory");
        // Non-container states expose the inventory only if they happen to have this method;
        // anything else returns null.
        return inventory instanceof Inventory found ? found : null;
    }

    private static Map<String, Object> side(SignSide side) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("lines", List.of(side.getLines()));
        if (side.getColor() != null) {
            map.put("color", side.getColor().name());
        }
        if (side.isGlowingText()) {
            map.put("glowing", true);
        }
        return map;
    }

    private static void apply(SignSide side, Object raw) {
        if (!(raw instanceof Map<?, ?> map)) {
            return;
        }
        if (map.get("lines") instanceof List<?> lines) {
            // At most four lines are written; extra entries are ignored and null entries become
            // empty lines.
            for (int index = 0; index < Math.min(4, lines.size()); index++) {
                side.setLine(index, lines.get(index) == null ? "" : String.valueOf(lines.get(index)));
            }
        }
        if (map.get("color") instanceof String color) {
            try {
                side.setColor(DyeColor.valueOf(color));
            } catch (IllegalArgumentException ignored) {
                // An unknown colour leaves the side's colour unchanged.
            }
        }
        // Always set, so a side captured without glowing text is reset to non-glowing even if the
        // new block glowed.
        side.setGlowingText(Boolean.TRUE.equals(map.get("glowing")));
    }

    private static Map<String, Object> stringKeys(Map<?, ?> map) {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((key, value) -> out.put(String.valueOf(key), value));
        return out;
    }

    private static int number(Object raw, int fallback) {
        return raw instanceof Number n ? n.intValue() : fallback;
    }

    @Nullable
    private static Object invoke(Object target, String name, Object... args) {
        try {
            for (java.lang.reflect.Method method : target.getClass().getMethods()) {
                // The first public method with the right name and arity is called; argument types
                // are not compared.
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    return method.invoke(target, args);
                }
            }
            return null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }
}
