package codes.castled.allium.module;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.items.GiveCommand;
import codes.castled.allium.command.items.ItemSelfCommand;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.item.delivery.ItemDeliveryService;
import codes.castled.allium.item.delivery.OverflowPolicy;
import codes.castled.allium.item.delivery.SkullFallback;
import codes.castled.allium.item.library.ComponentAdapter;
import codes.castled.allium.item.library.EnchantCompletions;
import codes.castled.allium.item.library.EnchantmentAdapter;
import codes.castled.allium.item.library.ItemLibrary;
import codes.castled.allium.item.library.LegacyItemDatabase;
import codes.castled.allium.item.library.ServerVersion;
import codes.castled.allium.item.library.SkullProfiles;
import codes.castled.allium.item.spec.ItemSpecParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * The item stack library: resolving {@code /give} specs into ready {@link ItemStack}s and putting
 * them in a player's hands with a configurable overflow behavior (see {@link #delivery()}).
 *
 * <p>This is a module like the others rather than part of the command harness: the module gate
 * decides whether {@code /give} exists at all, and other code asking for an item — kits, for
 * example — can depend on this module being enabled instead of reaching into a command class.</p>
 */
public final class ItemsModule extends AbstractModule {

    private LegacyItemDatabase database;

    private SkullProfiles skulls;
    private ItemLibrary library;

    /**
     * Tab-completion for an item reference inside {@code /give}, following the syntax as it is
     * typed: bare names while the name is unfinished, another name after each {@code ,}, variant
     * names for custom items, potions and spawners after the first {@code ;}, and enchantment
     * names otherwise after {@code ;}. Synchronous.
     */
    public List<String> complete(String prefix) {
        // Read once into a local so a concurrent reload or disable cannot swap the table out
        // between checks; no table yet means no suggestions.
        final LegacyItemDatabase db = this.database;
        if (db == null) {
            return List.of();
        }
        // Anything after the last comma is a new list entry; only that entry is completed and the
        // earlier ones are kept verbatim as a prefix, so "stone,di" offers "stone,diamond".
        int comma = prefix.lastIndexOf(',');
        if (comma >= 0) {
            String listHead = prefix.substring(0, comma + 1);
            String entry = prefix.substring(comma + 1);
            // An entry that already has a ";" modifier or a trailing ":<digits>" is past the name,
            // so no suggestions are offered for it.
            if (!entry.contains(";") && !entry.matches(".+:[0-9]+")) {
                return db.complete(entry.toLowerCase(Locale.ROOT), plugin.getItemService().completionIds())
                    .stream()
                    .map(value -> listHead + value)
                    .toList();
            }
            return List.of();
        }
        int semi = prefix.lastIndexOf(';');
        if (semi >= 0) {
            int first = prefix.indexOf(';');
            // Variant names are keyed by the text before the first ";", so "sword;fi" asks the
            // item service about "sword".
            Set<String> variants = plugin.getItemService().variantNames(
                prefix.substring(0, first).toLowerCase(Locale.ROOT));
            // Variants are only offered for the first modifier; with a second ";" the request
            // falls through to potion, spawner and enchantment completion.
            if (!variants.isEmpty() && semi == first) {
                String base = prefix.substring(0, semi + 1);
                String tail = prefix.substring(semi + 1).toLowerCase(Locale.ROOT);
                return variants.stream()
                    .filter(name -> name.startsWith(tail))
                    .sorted()
                    .map(name -> base + name)
                    .toList();
            }
            // The carrier is matched on the raw name before any alias lookup, so an alias of a
            // potion or spawner is not treated as one here.
            Material carrier = Material.matchMaterial(prefix.substring(0, first));
            if (carrier != null) {
                switch (carrier) {
                    case POTION, SPLASH_POTION, LINGERING_POTION, TIPPED_ARROW:
                        // A potion or spawner takes exactly one variant, so nothing is suggested
                        // after a second ";".
                        if (semi != first) {
                            return List.of();
                        }
                        String carrierBase = prefix.substring(0, semi + 1);
                        String effect = prefix.substring(semi + 1).toLowerCase(Locale.ROOT);
                        // distinct() is needed because the extra "turtle_master" entry could
                        // repeat an effect key.
                        return variants(carrier)
                            .filter(name -> name.startsWith(effect))
                            .distinct()
                            .sorted()
                            .map(name -> carrierBase + name)
                            .toList();
                    // The same rule applies to spawners, with entity type names in place of effect
                    // keys.
                    case SPAWNER:
                        if (semi != first) {
                            return List.of();
                        }
                        String spawnerBase = prefix.substring(0, semi + 1);
                        String type = prefix.substring(semi + 1).toLowerCase(Locale.ROOT);
                        return variants(carrier)
                            .filter(name -> name.startsWith(type))
                            .distinct()
                            .sorted()
                            .map(name -> spawnerBase + name)
                            .toList();
                    // Other materials fall through to enchantment completion below.
                    default:
                        break;
                }
            }
        }
        // Enchantment completion covers anything that reaches this point with a ";", including
        // potions and spawners once they have more than one modifier.
        if (semi >= 0) {
            int head = prefix.indexOf(';');
            String name = prefix.substring(0, head);
            // An alias maps to a full spec, so only its material part before the first ";" is
            // kept, and that part has to be a real item.
            String liveMapped = db.lookup(name);
            if (liveMapped != null) {
                name = liveMapped.split(";", 2)[0];
            }
            Material material = Material.matchMaterial(name);
            if (material == null || !material.isItem()) {
                return List.of();
            }
            // Enchantments already named in earlier "name:level" segments are collected so they
            // can be passed to the completion as the ones already used.
            List<Enchantment> used = new ArrayList<>();
            for (String segment : prefix.substring(0, semi).split(";")) {
                int colon = segment.lastIndexOf(':');
                // colon > 0 skips segments that start with ":"; the material segment usually has
                // no colon at all and adds nothing.
                if (colon > 0) {
                    EnchantmentAdapter.find(segment.substring(0, colon)).ifPresent(used::add);
                }
            }
            String base = prefix.substring(0, semi + 1);
            return EnchantCompletions.names(new ItemStack(material),
                    prefix.substring(semi + 1).toLowerCase(Locale.ROOT), used).stream()
                .map(key -> base + key + ":")
                .toList();
        }
        return db.complete(prefix.toLowerCase(Locale.ROOT), plugin.getItemService().completionIds());
    }

    /**
     * Spawners offer only living, spawnable entity types. Everything else takes the potion effect
     * keys plus "turtle_master", which is a potion name rather than an effect key.
     */
    private static java.util.stream.Stream<String> variants(Material carrier) {
        if (carrier == Material.SPAWNER) {
            return java.util.Arrays.stream(EntityType.values())
                .filter(type -> type.isSpawnable() && type.isAlive())
                .map(type -> type.name().toLowerCase(Locale.ROOT));
        }
        return java.util.stream.Stream.concat(
            java.util.Arrays.stream(org.bukkit.potion.PotionEffectType.values())
                .map(type -> type.getKey().getKey()),
            java.util.stream.Stream.of("turtle_master"));
    }

    /** Short names the alias table has for a material. */
    public List<String> itemShortNames(Material material) {
        // No null check here, unlike itemAlias, so this throws if the module was never enabled.
        return database.shortNames(material);
    }

    /** The alias an item reference currently resolves to, if it is one. */
    public String itemAlias(String reference) {
        return database == null ? null : database.lookup(reference);
    }

    /**
     * Reloads the alias table from disk while the server runs. A failure keeps the previous table
     * rather than leaving the module empty, and is logged.
     */
    public void reloadDatabase() {
        // The new table is fully loaded before either reference is replaced, so a failed load
        // leaves both the module and the library on the old table.
        try {
            LegacyItemDatabase next = LegacyItemDatabase.load(plugin);
            database = next;
            if (library != null) {
                library.database(next);
            }
        } catch (Exception failure) {
            // Only the exception's class name is logged, not its message.
            plugin.logger().warning("Item database reload refused; kept previous aliases: "
                + failure.getClass().getSimpleName());
        }
    }

    private volatile OverflowPolicy overflow = OverflowPolicy.DROP;
    private volatile SkullFallback skullFallback = SkullFallback.UNTEXTURED;

    /** Built per {@link #onEnable()} from the current settings, not per giving. */
    private volatile ItemSpecParser parser = new ItemSpecParser(false);

    private static final String PAPER_GIVE =
        "codes.castled.allium.command.paper.PaperBrigadierGive";

    /**
     * Whether {@code /give} is registered through Paper's command API, and so has to be unbound
     * again on disable.
     */
    private boolean paperGive;

    public ItemsModule(PluginStart plugin) {
        super(plugin);
    }

    @Override
    public String getName() {
        return "items";
    }

    @Override
    public void onEnable() {
        ConfigurationSection give = plugin.getConfig().getConfigurationSection("items.give");

        // An unknown value falls back to the default with a warning rather than failing the enable.
        String rawPolicy = give == null ? "drop" : give.getString("overflow", "drop");
        overflow = OverflowPolicy.fromConfig(rawPolicy).orElseGet(() -> {
            plugin.logger().warning("items.give.overflow must be drop, refuse or partial; using drop");

            return OverflowPolicy.DROP;
        });

        String rawFallback = give == null ? "untextured" : give.getString("skull-timeout-fallback", "untextured");
        skullFallback = SkullFallback.fromConfig(rawFallback).orElseGet(() -> {
            plugin.logger().warning("items.give.skull-timeout-fallback must be untextured or refuse; using untextured");

            return SkullFallback.UNTEXTURED;
        });

        // When the section is missing, every skull setting uses the same defaults as a missing
        // key.
        int perMinute = give == null ? 30 : give.getInt("skull.max-lookups-per-minute", 30);
        boolean legacy = give != null && give.getBoolean("legacy-semicolon-syntax", false);

        // Re-created per enable so a reload picks up the current legacy-syntax setting; a span is
        // only treated as a modifier when the item service knows variants for it.
        parser = new ItemSpecParser(legacy,
            name -> !plugin.getItemService().variantNames(name).isEmpty());
        // Timeouts are floored at 100 ms and cache sizes at 1. For example, skull.cache-minutes 60
        // gives a TTL of 3,600,000 ms, and a negative value gives 0.
        long timeout = give == null ? 3000L : Math.max(100L, give.getLong("skull.lookup-timeout-millis", 3000L));
        long ttl = give == null ? 3600000L : Math.max(0L, give.getLong("skull.cache-minutes", 60L) * 60000L);
        int size = give == null ? 256 : Math.max(1, give.getInt("skull.cache-size", 256));
        skulls = new SkullProfiles(
            name -> org.bukkit.Bukkit.getPlayerExact(name),
            org.bukkit.Bukkit::createPlayerProfile,
            name -> org.bukkit.Bukkit.createPlayerProfile(name).update(),
            timeout,
            ttl,
            size,
            System::currentTimeMillis,
            perMinute,
            profile -> profile.getTextures() != null && profile.getTextures().getSkin() != null,
            plugin.getScheduler().boundedPool("Allium-SkullLookup", 2, 32));
        ServerVersion version = ServerVersion.parse(org.bukkit.Bukkit.getBukkitVersion());
        library = new ItemLibrary(
            plugin.getItemService(),
            new ComponentAdapter(version, org.bukkit.Bukkit.getItemFactory()),
            skulls);
        // A database that fails to load on enable makes the whole enable fail, unlike a reload,
        // which keeps the previous table.
        try {
            database = LegacyItemDatabase.load(plugin);
            library.database(database);
        } catch (java.io.IOException | org.bukkit.configuration.InvalidConfigurationException
                 invalid) {
            throw new IllegalStateException("Item database unavailable", invalid);
        }
        // This loads the table a second time right after the load above, so it is read twice on
        // every enable.
        reloadDatabase();

        // The fallback is passed as a supplier, so later enables change it without rebuilding
        // anything.
        delivery = new ItemDeliveryService(
            plugin.getScheduler().serverExecutor(),
            plugin.getScheduler()::isServerThread,
            org.bukkit.Bukkit::getPlayer,
            org.bukkit.Bukkit.getPluginManager(),
            () -> skullFallback);

        // The parser and overflow policy are passed as suppliers so the command always reads the
        // current volatile values rather than copies taken now.
        GiveCommand giveCommand = new GiveCommand(plugin, () -> parser, library, delivery, () -> overflow);
        String route = registerGive(giveCommand);
        plugin.getCommandManager().register(new ItemSelfCommand(plugin, giveCommand));

        plugin.logger().info("Item library enabled: /give harness (" + route
            + "), overflow " + overflow.configName()
            + ", skull fallback " + skullFallback.configName()
            + ", raw item data as " + (version.hasDataComponents() ? "[...] components" : "{...} NBT")
            + " (server " + version + ").");
    }

    public ItemSpecParser parser() {
        return parser;
    }
    public ItemLibrary library() {
        return library;
    }

    @Nullable
    public Material material(String name) {
        Material m = Material.matchMaterial(name);
        // Names that are not material names are looked up in the live alias table.
        if (m == null && database != null) {
            String alias = database.lookup(name);
            if (alias != null) {
                // The alias's material is its first token, ending at a ";" or a space.
                m = Material.matchMaterial(alias.split("[; ]", 2)[0]);
            }
        }

        // Air and non-item materials count as unknown, so callers only ever get something that can
        // be held.
        return m != null && m.isItem() && !m.isAir() ? m : null;
    }

    private ItemDeliveryService delivery;
    public ItemDeliveryService delivery() {
        return delivery;
    }
    public SkullProfiles skulls() {
        return skulls;
    }

    /**
     * Registers {@code /give}, preferring Paper's Brigadier integration when it is usable and
     * falling back to the Bukkit command otherwise.
     */
    private String registerGive(GiveCommand give) {
        // Even with the give family disabled, the command is still registered through the command
        // manager, and the route reports "disabled".
        if (plugin.getCommandManager().getFamilyPolicy().isDisabled("give")) {
            plugin.getCommandManager().register(give);

            return "disabled";
        }

        if (paperBrigadierAvailable()) {
            try {
                // Hands the `give` family back from Bukkit's command map before Paper registers it.
                codes.castled.allium.command.CommandMapBridge.yieldCommandFamily(
                    plugin.getServer(), plugin, give.spec());

                // Loaded reflectively so that servers without the Paper API never link the class.
                Class.forName(PAPER_GIVE)
                    .getMethod("register", org.bukkit.plugin.java.JavaPlugin.class,
                        GiveCommand.class, String.class, String.class, java.util.function.Consumer.class)
                    .invoke(null, plugin, give, give.spec().basePermission(), give.spec().description(),
                        (java.util.function.Consumer<java.util.Set>) labels -> plugin.logger().info(
                            "/give registered through Paper's command API as " + labels
                                + "."));
                // This is set only after invoke succeeds, so onDisable unbinds only what was
                // actually bound.
                paperGive = true;

                return "Paper command API";
            } catch (ReflectiveOperationException | LinkageError notUsable) {
                plugin.logger().warning("Paper's command API is present but /give could not use it ("
                    + notUsable + "); falling back to the Bukkit command, where "
                    + "/execute ... run give loses its context on Paper.");
            }
        }

        plugin.getCommandManager().register(give);

        return "Bukkit command";
    }

    /** Whether Paper's Brigadier commands, lifecycle events and lifecycle manager are all present. */
    private static boolean paperBrigadierAvailable() {
        try {
            Class.forName("io.papermc.paper.command.brigadier.Commands");
            Class.forName("io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents");
            // Checking the method as well guards against servers that ship the classes but whose
            // Plugin has no lifecycle manager.
            Plugin.class.getMethod("getLifecycleManager");

            return true;
        } catch (ReflectiveOperationException | LinkageError absent) {
            return false;
        }
    }

    /** Read-only view of the skull lookup statistics; {@code null} when the module is disabled. */
    public SkullProfiles.Stats skullStats() {
        // Read once so that a disable running at the same time cannot null the field between the
        // check and the call.
        SkullProfiles current = skulls;

        return current == null ? null : current.stats();
    }

    @Override
    public void onDisable() {
        // The Paper binding is removed before the skull pool is closed, so the command is gone
        // before its services stop.
        if (paperGive) {
            try {
                Class.forName(PAPER_GIVE).getMethod("unbind").invoke(null);
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // Best effort while disabling.
            }
            paperGive = false;
        }
        if (skulls != null) {
            skulls.close();
            skulls = null;
        }
        // The parser and database are left as they are, so material() and complete() keep working
        // after disable.
        library = null;
        delivery = null;
    }
}
