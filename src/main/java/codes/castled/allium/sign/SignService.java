/*
 * Turns bracketed sign headers into stored sign identities and runs the matching action when a
 * player right-clicks the sign. On a SignChangeEvent the text is checked for its type and
 * rewritten for display. After a delay, if the face still shows the submitted lines, the identity
 * is encoded into the sign's persistent data under one key per face. On a PlayerInteractEvent that
 * data is read back for the clicked face, enable, permission, pending and click-rate checks run,
 * and after another delay execute dispatches to a rendered command, a module service or a run
 * method, optionally through the paid-sign or paid-repair service. Existing EssentialsX-style
 * faces can be adopted on chunk load, on click or in bulk through parseEssentialsFace, which
 * repeats the creation rules. Events arrive only after enable registers the listener, and every
 * delayed task checks the closed flag that close sets, so work queued before shutdown does
 * nothing.
 */
package codes.castled.allium.sign;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.BukkitCommandRenderer;
import codes.castled.allium.command.essentials.MobSpawner;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.core.AbstractModule;
import codes.castled.allium.economy.EconomyDisplay;
import codes.castled.allium.economy.Money;
import codes.castled.allium.item.ItemRef;
import codes.castled.allium.item.ItemService;
import codes.castled.allium.item.ResolutionResult;
import codes.castled.allium.item.library.EnchantmentAdapter;
import codes.castled.allium.kit.KitDefinition;
import codes.castled.allium.message.Messages;
import codes.castled.allium.module.KitsModule;
import codes.castled.allium.module.TravelModule;
import codes.castled.allium.travel.TravelService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Rotatable;
import org.bukkit.block.sign.Side;
import org.bukkit.command.PluginCommand;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.Vector;

/**
 * Listener and closeable holder of the sign settings read at construction, plus per-player state
 * (pending uses and click budgets) that the quit handler releases.
 */
public final class SignService implements Listener, AutoCloseable {

    /** Marker file, relative to the data folder, that keeps essentials sign adoption active. */
    public static final String ESSENTIALS_SIGN_MARKER = "import/essentials-signs-adopted";

    private final PluginStart plugin;
    /**
     * Sign types listed under enabledSigns; a type outside this set can still be typed, but it is
     * reported as disabled on creation and use, and its faces never block the editor.
     */
    private final Set<SignIdentity.Type> enabled = EnumSet.noneOf(SignIdentity.Type.class);
    /**
     * Players with a sign use scheduled but not yet run; further clicks from them are ignored
     * until the delayed task's finally block or a quit removes the entry.
     */
    private final Set<UUID> pending = new HashSet<>();
    /**
     * Per-player rate budget, consulted with the current nanoTime and limit on each counted click.
     */
    private final SignClickBudget clicks = new SignClickBudget();
    /**
     * Value of sign-use-per-second, default 4, which the constructor requires to lie in 1..100.
     */
    private final int limit;
    /**
     * Passed to EconomyDisplay.formatSign when a sign shows its own price.
     */
    private final boolean shortSignPrices;
    /**
     * When true, a sign price below the configured cost is accepted at creation.
     */
    private final boolean unsafeSignPrices;
    /**
     * Set once by close and never reset; each delayed task reads it before touching a sign.
     */
    private boolean closed;
    /**
     * Null until enable creates it; close only closes it when it exists.
     */
    private SignEditorGuard editorGuard;
    /**
     * Null through the shorter constructors; priced repair signs then send
     * SIGN_PAID_REPAIR_DISABLED instead of repairing.
     */
    private final PaidRepairService paidRepairs;
    /**
     * Null through the shorter constructors; priced warp, command, free, enchant and spawn-mob
     * signs then send SIGN_PAID_UNAVAILABLE.
     */
    private final PaidSignService paidSigns;

    /**
     * Builds a service with neither paid service, so priced signs that route through them only
     * send a message.
     */
    public SignService(PluginStart plugin) {
        this(plugin, null, null);
    }

    public SignService(PluginStart plugin, PaidRepairService paidRepairs) {
        this(plugin, paidRepairs, null);
    }

    public SignService(PluginStart plugin, PaidRepairService paidRepairs, PaidSignService paidSigns) {
        this.plugin = plugin;
        this.paidRepairs = paidRepairs;
        this.paidSigns = paidSigns;
        for (String raw : plugin.getConfig().getStringList("enabledSigns")) {
            // Anything Type.parse throws for an entry propagates out of the constructor; unlike
            // header, nothing here catches it.
            enabled.add(SignIdentity.Type.parse(raw));
        }
        // An out-of-range value stops construction with an exception rather than being clamped.
        limit = plugin.getConfig().getInt("sign-use-per-second", 4);
        if (limit < 1 || limit > 100) {
            throw new IllegalArgumentException("sign-use-per-second must be 1..100");
        }
        shortSignPrices = plugin.getConfig().getBoolean("sign-short-prices", true);
        unsafeSignPrices = plugin.getConfig().getBoolean("unsafe-sign-prices", false);
    }

    public void enable() {
        // The editor guard is given a reference to this service after the listener is registered.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        editorGuard = new SignEditorGuard(plugin, this);
    }

    @Override
    public void close() {
        // Set before unregistering, so tasks already queued by the handlers see closed and return
        // without touching any sign.
        closed = true;
        if (editorGuard != null) {
            editorGuard.close();
        }
        HandlerList.unregisterAll(this);
    }

    /**
     * One key per face: FRONT gives sign_front and BACK gives sign_back, so each side of a
     * double-sided sign carries its own identity.
     */
    private NamespacedKey key(Side side) {
        return new NamespacedKey(plugin, "sign_" + side.name().toLowerCase(Locale.ROOT));
    }

    private Optional<SignIdentity> identity(Sign sign, Side side) {
        // Reads the face's stored string, which is absent when never set, and lets
        // SignIdentity.decode turn it into an identity or an empty result.
        return SignIdentity.decode(sign.getPersistentDataContainer().get(key(side), PersistentDataType.STRING));
    }

    private boolean permission(Player p, String action, SignIdentity.Type type) {
        // Builds nodes such as allium.signs.use.warp from the action and the type's key.
        return p.hasPermission("allium.signs." + action + "." + type.key());
    }

    /**
     * Ampersand codes are translated, then colour is stripped and the text trimmed, so &1[Warp]
     * becomes [Warp] and Type.parse receives Warp. Null input, text without both brackets, or a
     * name that parse rejects with IllegalArgumentException all give null.
     */
    static SignIdentity.Type header(String line) {
        if (line == null) { return null; }
        line = plain(ChatColor.translateAlternateColorCodes('&', line));
        if (line == null || !line.startsWith("[") || !line.endsWith("]")) { return null; }
        try {
            return SignIdentity.Type.parse(line.substring(1, line.length() - 1));
        } catch (IllegalArgumentException error) {
            return null;
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void changing(SignChangeEvent event) {
        // Acts only when the edited block is still a sign; the side comes from the event, so the
        // front and back faces are handled independently.
        if (!(event.getBlock().getState() instanceof Sign sign)) { return; }
        Side side = event.getSide();
        Optional<SignIdentity> old = identity(sign, side);
        SignIdentity.Type type = header(event.getLine(0));
        // Rewriting a face that already carries an identity needs the break permission for the old
        // type; without it the edit is cancelled and the identity stays.
        if (old.isPresent() && !permission(event.getPlayer(), "break", old.get().type())) {
            event.setCancelled(true);
            return;
        }
        // A recognised but disabled header is never stored. After the delay, the old identity is
        // dropped only if the face still holds exactly the one read above, and the player is told
        // the type is disabled whether or not there was one.
        if (type != null && !enabled.contains(type)) {
            plugin.getScheduler().runOnServerLater(() -> {
                if (closed || event.isCancelled()) { return; }
                if (event.getBlock().getState() instanceof Sign current
                    && old.isPresent() && identity(current, side).filter(old.get()::equals).isPresent()) {
                    current.getPersistentDataContainer().remove(key(side));
                    current.update(false, false);
                }
                disabled(event.getPlayer(), type);
            }, 50L);
            return;
        }
        // Text without a recognisable header turns an identified face back into a plain sign, once
        // the delayed task confirms the block is still a sign and the edit was not cancelled.
        if (type == null) {
            plugin.getScheduler().runOnServerLater(() -> {
                if (!closed && !event.isCancelled() && event.getBlock().getState() instanceof Sign current) {
                    current.getPersistentDataContainer().remove(key(side));
                    current.update(false, false);
                }
            }, 50L);
            return;
        }
        // Line index 2 reading public marks a public warp, which moves the price to index 3 and
        // needs the extra warp.public permission.
        boolean publicWarp = type == SignIdentity.Type.WARP
            && "public".equalsIgnoreCase(plain(event.getLine(2)));
        if (!permission(event.getPlayer(), "create", type)
            || publicWarp && !event.getPlayer().hasPermission("allium.signs.create.warp.public")) {
            event.setCancelled(true);
            return;
        }
        // Line index 1 holds the argument, with colour stripped and null turned into empty. Each
        // branch below either normalises it or calls invalid, which marks the sign and returns
        // without storing anything.
        String argument = Objects.toString(plain(event.getLine(1)), "");
        Money price = new Money(0L);
        boolean priceOverride = false;
        if (type == SignIdentity.Type.REPAIR) {
            // A blank argument defaults to hand and any letter case is accepted, so ALL is stored
            // as all.
            argument = argument.isEmpty() ? "hand" : argument.toLowerCase(Locale.ROOT);
            if (!Set.of("hand", "all").contains(argument)) {
                invalid(event, type, 2, "<hand|all>", "Use hand or all.");
                return;
            }
        } else if (type == SignIdentity.Type.GAMEMODE) {
            try { argument = SignIdentity.normalizeGameMode(argument); } catch (IllegalArgumentException bad) {
                invalid(event, type, 2, "<gamemode>", "Use survival, creative, adventure or spectator.");
                return;
            }
        } else if (type == SignIdentity.Type.TIME) {
            // The normalised value replaces the typed text; an empty result makes a status sign,
            // which later gets no price line and no command arguments.
            try { argument = SignIdentity.normalizeTime(argument); } catch (IllegalArgumentException bad) {
                invalid(event, type, 2, "<day|night>", "Use day, night, or leave blank to check time.");
                return;
            }
        } else if (type == SignIdentity.Type.WEATHER) {
            try { argument = SignIdentity.normalizeWeather(argument); } catch (IllegalArgumentException bad) {
                invalid(event, type, 2, "<sun|storm>", "Use sun, storm, or leave blank to check weather.");
                return;
            }
        } else if (type == SignIdentity.Type.RANDOMTELEPORT) {
            // Zone names are optional; when present they must be 1 to 32 letters, digits,
            // underscores or hyphens.
            if (!argument.isEmpty() && !argument.matches("[a-zA-Z0-9_-]{1,32}")) {
                invalid(event, type, 2, "<zone>", "Enter a zone name or leave blank.");
                return;
            }
        } else if (type == SignIdentity.Type.FREE) {
            // The item must resolve now through resolveFreeItem, the same lookup runFree repeats
            // at use time.
            if (resolveFreeItem(argument) == null) {
                invalid(event, type, 2, "<item>", "Enter a valid item name.");
                return;
            }
        } else if (type == SignIdentity.Type.ENCHANT) {
            // A blank item line means any item and is stored as *.
            String itemToken = argument.isEmpty() ? "*" : argument;
            if (!(itemToken.equals("*") || itemToken.equalsIgnoreCase("any")) && Material.matchMaterial(itemToken) == null) {
                invalid(event, type, 2, "<item|any>", "Enter a material name, '*' or 'any'.");
                return;
            }
            String rawEnchant = Objects.toString(plain(event.getLine(2)), "");
            // A split limit of 2 keeps everything after the first colon as the level, so
            // sharpness:3 gives the parts sharpness and 3; a missing or empty level means 1.
            String[] parts = rawEnchant.split(":", 2);
            Enchantment ench = findEnchantment(parts[0]);
            if (ench == null) {
                invalid(event, type, 3, "<enchant>", "Enter a valid enchantment name (optional :level).");
                return;
            }
            int level = 1;
            if (parts.length == 2 && !parts[1].isEmpty()) {
                try { level = Integer.parseInt(parts[1].trim()); } catch (NumberFormatException bad) {
                    invalid(event, type, 3, "<enchant:level>", "Enchantment level must be a whole number.");
                    return;
                }
            }
            // Negative or over-max levels (unless unsafe is allowed) are reset
            // to the enchantment's maximum and written back onto the sign.
            boolean allowUnsafe = plugin.getConfig().getBoolean("allow-unsafe-enchants", false)
                && event.getPlayer().hasPermission("allium.enchant.unsafe")
                && event.getPlayer().hasPermission("allium.signs.enchant.allowunsafe");
            // Worked case for an enchantment whose max is 5, with unsafe not allowed: level 9
            // becomes 5 and line index 2 is rewritten to name:5. Level 0 passes unchanged and
            // later means removal. Level -2 becomes 5 even when unsafe is allowed.
            if (level < 0 || !allowUnsafe && level > ench.getMaxLevel()) {
                level = Math.max(1, ench.getMaxLevel());
                event.setLine(2, parts[0].trim() + ":" + level);
            }
            // Store canonical "item|enchant:level"; enchant name as typed.
            argument = itemToken + "|" + parts[0].trim() + ":" + level;
        } else if (type == SignIdentity.Type.SPAWNMOB) {
            int amount;
            // The amount must be a plain integer; text, 0 and 257 are all rejected with the same
            // hint.
            try { amount = Integer.parseInt(argument); } catch (NumberFormatException bad) {
                invalid(event, type, 2, "<amount>", "Enter an amount from 1 to 256.");
                return;
            }
            if (amount < 1 || amount > 256) {
                invalid(event, type, 2, "<amount>", "Enter an amount from 1 to 256.");
                return;
            }
            String mob = Objects.toString(plain(event.getLine(2)), "");
            if (!validMobSpec(mob)) {
                invalid(event, type, 3, "<mob>", "Enter a valid mob name (e.g. wolf:tamed).");
                return;
            }
            // Stored as amount|spec, for example 3|wolf:tamed, which runSpawnMob splits at the
            // first bar.
            argument = amount + "|" + mob;
        }
        // priceLine is a zero-based line index. A value of -1 means no price line, as for COLOR
        // and for TIME or WEATHER signs that only report the current state.
        int priceLine = switch (type) {
            case WARP -> publicWarp ? 3 : 2;
            case ENCHANT, SPAWNMOB -> 3;
            case TIME, WEATHER -> argument.isEmpty() ? -1 : 2;
            case COLOR -> -1;
            default -> 2;
        };
        EconomyDisplay display = EconomyDisplay.read(plugin.getConfig());
        if (priceLine >= 0) {
            String rawPrice = Objects.toString(plain(event.getLine(priceLine)), "");
            // An empty price line leaves the price at zero with priceOverride false; any text
            // there sets priceOverride, even text that parses to zero.
            if (!rawPrice.isEmpty()) {
                priceOverride = true;
                try {
                    price = display.parsePrice(rawPrice);
                } catch (IllegalArgumentException | ArithmeticException error) {
                    // invalid takes a one-based line number, hence priceLine + 1.
                    invalid(event, type, priceLine + 1, "<price>",
                        "Enter a non-negative amount with up to two decimal places.");
                    return;
                }
                Money configuredCost = configuredCost(type, argument);
                // configuredCost is non-zero only for kit signs, so for every other type this
                // compares the price against zero.
                if (!unsafeSignPrices && price.compareTo(configuredCost) < 0) {
                    // markInvalid is used here rather than invalid, so the player gets the
                    // specific unsafe-price message with price and cost instead of the generic
                    // line hint.
                    markInvalid(event, type, priceLine + 1, "<price>");
                    plugin.getMessageManager().send(event.getPlayer(), Messages.SIGN_UNSAFE_PRICE,
                        "{price}", display.format(price), "{cost}", display.format(configuredCost));
                    return;
                }
            }
        }
        final SignIdentity created;
        try {
            created = new SignIdentity(UUID.randomUUID(), type, argument, publicWarp, price, priceOverride);
        } catch (IllegalArgumentException invalid) {
            invalid(event, type, 2, "<name>", "Enter a name with 1–32 letters, digits, underscores or hyphens.");
            return;
        }
        for (int i = 0; i < 4; i++) {
            event.setLine(i, ChatColor.translateAlternateColorCodes('&', Objects.toString(event.getLine(i), "")));
        }
        event.setLine(0, "" + ChatColor.DARK_BLUE + displayHeader(type));
        if (type == SignIdentity.Type.REPAIR) {
            event.setLine(1, argument.equals("all") ? "All" : "Hand");
        } else if (type == SignIdentity.Type.GAMEMODE) {
            // Capitalises the normalised mode for display, so survival shows as Survival.
            event.setLine(1, Character.toUpperCase(argument.charAt(0)) + argument.substring(1));
        } else if ((type == SignIdentity.Type.TIME || type == SignIdentity.Type.WEATHER) && !argument.isEmpty()) {
            event.setLine(1, ChatColor.DARK_GREEN + String.valueOf(Character.toUpperCase(argument.charAt(0)))
                + argument.substring(1));
        }
        // Show the formatted price on the sign; the identity is stored later
        // only if the block's face still matches the submitted lines.
        if (priceOverride && priceLine >= 0) {
            // Replaces the typed price with the display's formatted form, shortened when
            // sign-short-prices is on.
            event.setLine(priceLine, display.formatSign(price, shortSignPrices));
        }
        // Runs after the delay so the sign's new text is already on the block. update(false,
        // false) does not overwrite a block whose type has changed and applies no physics.
        plugin.getScheduler().runOnServerLater(() -> {
            if (closed || event.isCancelled() || !(event.getBlock().getState() instanceof Sign current)) { return; }
            if (!Arrays.equals(current.getSide(side).getLines(), event.getLines())) { return; }
            current.getPersistentDataContainer().set(key(side), PersistentDataType.STRING, created.encode());
            current.update(false, false);
        }, 50L);
    }

    /**
     * Strips section-sign colour codes and trims; null passes through so callers can default it
     * with Objects.toString.
     */
    static String plain(String line) {
        return line == null ? null : ChatColor.stripColor(line).trim();
    }

    /**
     * GAMEMODE and RANDOMTELEPORT use fixed camel case, and every other type capitalises its key,
     * so the key warp gives [Warp].
     */
    private static String displayHeader(SignIdentity.Type type) {
        return switch (type) {
            case GAMEMODE -> "[GameMode]";
            case RANDOMTELEPORT -> "[RandomTeleport]";
            default -> {
                String name = type.key();
                yield "[" + Character.toUpperCase(name.charAt(0)) + name.substring(1) + "]";
            }
        };
    }

    /**
     * The cost a sign price must reach unless unsafe-sign-prices is set. It is the kit's own cost
     * when the kits module is present and enabled and the argument, lowercased, names a known kit;
     * otherwise it is zero.
     */
    private Money configuredCost(SignIdentity.Type type, String argument) {
        if (type == SignIdentity.Type.KIT && plugin.getModuleManager() != null
            && plugin.getModuleManager().getModule("kits") instanceof KitsModule kits
            && kits.isEnabled() && kits.kits() != null && argument != null && !argument.isBlank()
        ) {
            KitDefinition def = kits.kits().definitions().get(argument.toLowerCase(Locale.ROOT));
            if (def != null) {
                return Money.parse(def.cost(), false);
            }
        }
        return new Money(0L);
    }

    /**
     * Marks the sign red and tells the player which one-based line is wrong and what it accepts.
     */
    private void invalid(SignChangeEvent event, SignIdentity.Type type, int line, String hint, String options) {
        markInvalid(event, type, line, hint);
        plugin.getMessageManager().send(event.getPlayer(), Messages.SIGN_INVALID_LINE,
            "{line}", Integer.toString(line), "{options}", options);
    }

    /**
     * Rewrites the header and the faulty line (line - 1, zero-based) in red. After the delay, any
     * identity still on this face is removed if the face shows exactly these marked lines, so a
     * failed edit does not leave the old identity active.
     */
    private void markInvalid(SignChangeEvent event, SignIdentity.Type type, int line, String hint) {
        event.setLine(0, ChatColor.RED + displayHeader(type));
        event.setLine(line - 1, ChatColor.RED + hint);
        Side side = event.getSide();
        plugin.getScheduler().runOnServerLater(() -> {
            if (closed || event.isCancelled() || !(event.getBlock().getState() instanceof Sign current)) { return; }
            if (!Arrays.equals(current.getSide(side).getLines(), event.getLines())) { return; }
            current.getPersistentDataContainer().remove(key(side));
            current.update(false, false);
        }, 50L);
    }

    /**
     * True only while the service is open, for the INTERACT cause, and when this face carries an
     * identity of an enabled type other than COLOR; disabled and colour signs give false.
     */
    public boolean blocksEditor(Sign sign, Side side, String cause) {
        return !closed && "INTERACT".equals(cause) && identity(sign, side)
            .filter(id -> id.type() != SignIdentity.Type.COLOR && enabled.contains(id.type())).isPresent();
    }

    private void disabled(Player player, SignIdentity.Type type) {
        plugin.getMessageManager().send(player, Messages.SIGN_DISABLED, "{type}", type.key());
    }

    private Side clickedSide(Sign sign, Player player) {
        // Pick the face the player's eye is on, from the view geometry. A wall
        // sign's normal comes from its Directional facing, a standing sign's
        // from its Rotatable rotation.
        BlockData data = sign.getBlockData();
        Vector normal;
        if (data instanceof Directional directional) {
            normal = directional.getFacing().getDirection();
        } else if (data instanceof Rotatable rotatable) {
            normal = rotatable.getRotation().getDirection();
        } else {
            // Block data that is neither directional nor rotatable is treated as the front.
            return Side.FRONT;
        }
        // The vector runs from the block centre to the eye, and a non-negative dot product with
        // the normal means the front. For a wall sign facing north (normal 0,0,-1), a player
        // standing north has a negative z offset, so the dot product is positive and the result is
        // FRONT.
        Vector toward = player.getEyeLocation().toVector()
            .subtract(sign.getLocation().add(0.5, 0.5, 0.5).toVector());
        return toward.dot(normal) >= 0.0 ? Side.FRONT : Side.BACK;
    }

    /**
     * Adopt existing EssentialsX signs on both faces when their chunk loads.
     */
    @SuppressWarnings("deprecation")
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkLoad(ChunkLoadEvent event) {
        // Does nothing after close or while adoption is off. Otherwise both faces of each sign
        // tile entity in the chunk go to adoptEssentialsSign, which leaves faces that already have
        // an identity alone.
        if (closed || !adoptEssentialsSignsActive()) { return; }
        for (BlockState state : event.getChunk().getTileEntities()) {
            if (state instanceof Sign sign) {
                for (Side side : Side.values()) {
                    adoptEssentialsSign(sign, side);
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void using(PlayerInteractEvent event) {
        // Only main-hand right clicks on a sign block whose use was not denied count. MONITOR
        // priority means the other handlers have already settled the event's outcome.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND
            || event.useInteractedBlock() == Event.Result.DENY || event.getClickedBlock() == null
            || !(event.getClickedBlock().getState() instanceof Sign sign)) { return; }
        // The face comes from the player's view geometry, because the interact event does not say
        // which side was clicked.
        Side side = clickedSide(sign, event.getPlayer());
        Optional<SignIdentity> found = identity(sign, side);
        // A face without an identity may be adopted on this click when adoption is active; it is
        // then read again so the new identity is used at once.
        if (found.isEmpty() && adoptEssentialsSignsActive() && adoptEssentialsSign(sign, side)) {
            found = identity(sign, side);
        }
        if (found.isEmpty()) { return; }
        SignIdentity identity = found.get();
        Player player = event.getPlayer();
        if (!enabled.contains(identity.type())) {
            // Disabled-type messages draw on the same click budget, so repeated clicking does not
            // flood the player with messages.
            if (clicks.admit(player.getUniqueId(), System.nanoTime(), limit)) { disabled(player, identity.type()); }
            return;
        }
        // Short-circuit order matters: pending and permission are checked before admit, so ignored
        // clicks spend no budget, and only admitted clicks reach the pending set.
        if (pending.contains(player.getUniqueId()) || !permission(player, "use", identity.type())
            || !clicks.admit(player.getUniqueId(), System.nanoTime(), limit)) { return; }
        pending.add(player.getUniqueId());
        // The delayed task rechecks everything that may have changed meanwhile (service closed,
        // event cancelled or denied, player offline, sign gone, identity replaced, permission
        // revoked) before execute. The finally block always releases pending, even when a check
        // returns or execute throws.
        plugin.getScheduler().runOnServerLater(() -> {
            try {
                if (closed || event.isCancelled() || event.useInteractedBlock() == Event.Result.DENY || !player.isOnline()) { return; }
                if (!(event.getClickedBlock().getState() instanceof Sign current)) { return; }
                if (identity(current, side).filter(identity::equals).isEmpty()) { return; }
                if (!permission(player, "use", identity.type())) { return; }
                execute(player, identity);
            } finally { pending.remove(player.getUniqueId()); }
        }, 50L);
    }

    /**
     * Maps the type to a command name, then gates on the signs module, the command family policy,
     * and the owning module's enabled state and config switch before routing the action.
     */
    private void execute(Player p, SignIdentity identity) {
        // COLOR maps to null, so colour signs never run anything here; unlisted types use their
        // key as the command name.
        String command = switch (identity.type()) {
            case WARP -> "warp";
            case RANDOMTELEPORT -> "rtp";
            case KIT -> "kit";
            case BALANCE -> "balance";
            case MAIL -> "mail";
            case INFO -> "info";
            case COLOR -> null;
            case CARTOGRAPHY -> "cartographytable";
            case FREE -> "free";
            default -> identity.type().key();
        };
        if (!plugin.getConfig().getBoolean("modules.signs", true)
            || command == null
            || plugin.getCommandManager().getFamilyPolicy().isDisabled(command)) { return; }
        // FREE, ENCHANT, SPAWNMOB and the other unlisted types all depend on the essentials
        // module.
        String module = switch (identity.type()) {
            case WARP -> "travel";
            case RANDOMTELEPORT -> "rtp";
            case KIT -> "kits";
            case BALANCE -> "economy";
            case MAIL -> "mail";
            default -> "essentials";
        };
        AbstractModule owner = plugin.getModuleManager().getModule(module);
        // Warp signs additionally need modules.warps to be on.
        if (owner == null || !owner.isEnabled()
            || !plugin.getConfig().getBoolean("modules." + module, true)
            || identity.type() == SignIdentity.Type.WARP && !plugin.getConfig().getBoolean("modules.warps", true)) { return; }
        // These three types act directly in this class instead of going through a command.
        if (identity.type() == SignIdentity.Type.FREE) {
            runFree(p, identity);
            return;
        }
        if (identity.type() == SignIdentity.Type.ENCHANT) {
            runEnchant(p, identity);
            return;
        }
        if (identity.type() == SignIdentity.Type.SPAWNMOB) {
            runSpawnMob(p, identity);
            return;
        }
        // Warps go straight to the travel service rather than a command, and the owner registered
        // as travel must be a TravelModule or the cast throws.
        if (identity.type() == SignIdentity.Type.WARP) {
            TravelService travel = ((TravelModule) owner).travel();
            if (identity.price().minor() > 0L) {
                // Check the warp can be used before charging.
                if (!travel.canUseSign(p, identity.argument(), identity.publicWarp())) { return; }
                if (paidSigns == null) {
                    plugin.getMessageManager().send(p, Messages.SIGN_PAID_UNAVAILABLE);
                    return;
                }
                // paidSigns.start receives the whole identity plus the action; whether and when
                // useSign runs is left to that service.
                paidSigns.start(p, identity, () -> travel.useSign(p, identity.argument(), identity.publicWarp()));
            } else {
                travel.useSign(p, identity.argument(), identity.publicWarp());
            }
            return;
        }
        // A kit sign with its own price is claimed through the kit service at
        // that price instead of the plain `/kit <name>` path.
        if (identity.type() == SignIdentity.Type.KIT && identity.priceOverride()) {
            ((KitsModule) owner).kits().claimFromSign(p, identity.argument(), identity.price());
            return;
        }
        // Other types dispatch through both the rendered command and the registered PluginCommand
        // of that name; if either is missing, the click does nothing.
        BukkitCommandRenderer renderer = plugin.getCommandManager()
            .getRenderedCommands().get(command);
        PluginCommand registered = plugin.getCommand(command);
        if (renderer == null || registered == null) { return; }
        // A priced repair sign goes through the paid repair service instead of
        // running `/repair` directly.
        if (identity.type() == SignIdentity.Type.REPAIR && identity.price().minor() > 0L) {
            if (paidRepairs == null) {
                plugin.getMessageManager().send(p, Messages.SIGN_PAID_REPAIR_DISABLED);
                return;
            }
            paidRepairs.start(p, identity.argument(), identity.price());
            return;
        }
        // A non-empty TIME argument x becomes the arguments set and x. An empty TIME or WEATHER
        // argument gives no arguments, MAIL always passes read, and types such as BALANCE or INFO
        // pass none.
        String[] argValues = switch (identity.type()) {
            case GAMEMODE, KIT, REPAIR -> new String[]{identity.argument()};
            case TIME -> identity.argument().isEmpty() ? new String[0] : new String[]{"set", identity.argument()};
            case WEATHER, RANDOMTELEPORT -> identity.argument().isEmpty() ? new String[0] : new String[]{identity.argument()};
            case MAIL -> new String[]{"read"};
            default -> new String[0];
        };
        final String[] args = argValues;
        // Priced command signs require the allium.<command> node, for example allium.balance for a
        // BALANCE sign, before the paid service starts.
        if (identity.price().minor() > 0L) {
            if (!p.hasPermission("allium." + command)) {
                plugin.getMessageManager().send(p, Messages.NO_PERMISSION, "{cmd}", command);
                return;
            }
            if (paidSigns == null) {
                plugin.getMessageManager().send(p, Messages.SIGN_PAID_UNAVAILABLE);
                return;
            }
            paidSigns.start(p, identity, () -> renderer.onCommand(p, registered, command, args));
        } else {
            // Unpriced signs call the renderer at once, with the player as sender and the
            // arguments chosen above.
            renderer.onCommand(p, registered, command, args);
        }
    }

    // ----- [Free] item chest -----
    private void runFree(Player p, SignIdentity identity) {
        // Skips when UtilitySupport reports the player's inventory as busy.
        if (UtilitySupport.isInventoryBusy(plugin, p)) { return; }
        // The item is resolved again at use time, so a custom item that changed or vanished since
        // creation changes or cancels the result.
        ItemStack resolved = resolveFreeItem(identity.argument());
        if (resolved == null || resolved.getType().isAir()) { return; }
        Runnable open = () -> {
            ItemStack stack = resolved.clone();
            // Each slot gets a full stack of the item's max stack size, such as 64 for most blocks
            // and 1 for tools; the max with 1 keeps the amount positive.
            stack.setAmount(Math.max(1, stack.getMaxStackSize()));
            // The inventory title is the item's display name, else its material.
            String title = stack.getType().name();
            if (Bukkit.getServer() != null && stack.hasItemMeta()) {
                ItemMeta meta = stack.getItemMeta();
                if (meta != null && meta.hasDisplayName()) { title = meta.getDisplayName(); }
            }
            // The 36-slot inventory is owned by the player, and every slot holds its own clone of
            // the stack.
            Inventory inv = plugin.getServer().createInventory(p, 36, title);
            for (int i = 0; i < 36; i++) { inv.setItem(i, stack.clone()); }
            p.openInventory(inv);
        };
        if (identity.price().minor() > 0L) {
            if (paidSigns == null) {
                plugin.getMessageManager().send(p, Messages.SIGN_PAID_UNAVAILABLE);
                return;
            }
            paidSigns.start(p, identity, open);
        } else {
            open.run();
        }
    }

    // ----- [Enchant] apply/remove via sign -----
    private void runEnchant(Player p, SignIdentity identity) {
        // The argument has the form item|enchant:level. A sep of 0 or below rejects a missing bar
        // or an empty item, and a bar as the last character rejects an empty enchant part.
        int sep = identity.argument().indexOf('|');
        if (sep <= 0 || sep >= identity.argument().length() - 1) { return; }
        String itemToken = identity.argument().substring(0, sep);
        String[] enchParts = identity.argument().substring(sep + 1).split(":", 2);
        Enchantment ench = findEnchantment(enchParts[0]);
        if (ench == null) { return; }
        // Level 0 removes the enchantment.
        int level = enchParts.length == 2 ? Integer.parseInt(enchParts[1]) : 1;
        // The main hand must hold exactly one item, so stacks are refused rather than enchanted
        // together.
        ItemStack hand = p.getInventory().getItemInMainHand();
        if (hand == null || hand.getType().isAir() || hand.getAmount() != 1) {
            plugin.getMessageManager().send(p, Messages.UTILITY_HOLD_ITEM);
            return;
        }
        String itemLabel = hand.getType().name().toLowerCase(Locale.ROOT);
        // Both * and any accept whatever is held; otherwise the held material must equal the named
        // one.
        if (!itemToken.equals("*") && !itemToken.equalsIgnoreCase("any")) {
            Material required = Material.matchMaterial(itemToken);
            if (required == null || hand.getType() != required) {
                plugin.getMessageManager().send(p, Messages.ENCHANT_INCOMPATIBLE,
                    "{enchant}", enchParts[0], "{item}", itemLabel);
                return;
            }
        }
        // Refuse up front when the enchant cannot be applied, gated on vanilla
        // compatibility and max level unless unsafe enchantments are allowed.
        if (level > 0 && hand.containsEnchantment(ench)
            && hand.getEnchantmentLevel(ench) == level) {
            // Already at this exact level: nothing to do.
            return;
        }
        // At use, unsafe levels need only the config switch and allium.signs.enchant.allowunsafe.
        boolean allowUnsafe = plugin.getConfig().getBoolean("allow-unsafe-enchants", false)
            && p.hasPermission("allium.signs.enchant.allowunsafe");
        // Without unsafe, a level above the enchantment's max, or an item the enchantment cannot
        // go on, is refused; removal at level 0 skips this check.
        if (level > 0 && !allowUnsafe && (level > ench.getMaxLevel() || !ench.canEnchantItem(hand))) {
            plugin.getMessageManager().send(p, Messages.ENCHANT_INCOMPATIBLE,
                "{enchant}", enchParts[0], "{item}", itemLabel);
            return;
        }
        // The runnable reads the main hand again when it runs and repeats the single-item check,
        // so it acts on whatever is held at that moment.
        Runnable apply = () -> {
            ItemStack current = p.getInventory().getItemInMainHand();
            if (current == null || current.getType().isAir() || current.getAmount() != 1) { return; }
            String currentLabel = current.getType().name().toLowerCase(Locale.ROOT);
            if (level == 0) {
                current.removeEnchantment(ench);
                plugin.getMessageManager().send(p, Messages.UTILITY_ENCHANT_REMOVED,
                    "{enchant}", enchParts[0], "{player}", p.getName(), "{item}", currentLabel);
            } else {
                // addEnchantment keeps the vanilla level and item limits, while
                // addUnsafeEnchantment bypasses them.
                if (allowUnsafe) { current.addUnsafeEnchantment(ench, level); }
                else { current.addEnchantment(ench, level); }
                plugin.getMessageManager().send(p, Messages.UTILITY_ENCHANT_APPLIED,
                    "{enchant}", enchParts[0], "{level}", Integer.toString(level),
                    "{player}", p.getName(), "{item}", currentLabel);
            }
            // Resends the inventory so the client shows the changed item.
            p.updateInventory();
        };
        if (identity.price().minor() > 0L) {
            if (paidSigns == null) {
                plugin.getMessageManager().send(p, Messages.SIGN_PAID_UNAVAILABLE);
                return;
            }
            paidSigns.start(p, identity, apply);
        } else {
            apply.run();
        }
    }

    /** Strict amount plus one or more comma-separated mob entries. */
    private void runSpawnMob(Player p, SignIdentity identity) {
        // The argument has the form amount|spec from creation; a malformed amount makes the click
        // do nothing.
        int sep = identity.argument().indexOf('|');
        if (sep <= 0 || sep >= identity.argument().length() - 1) { return; }
        final int requested;
        try { requested = Integer.parseInt(identity.argument().substring(0, sep)); }
        catch (NumberFormatException bad) { return; }
        String mobSpec = identity.argument().substring(sep + 1);
        // resolve EVERY token before any spawn so one bad token spawns nothing
        List<MobSpawner.ParsedPart> parts = MobSpawner.parseSpec(mobSpec);
        if (parts.isEmpty()) { return; }
        List<MobSpawner.MobEntry> entries = new ArrayList<>(parts.size());
        List<String> datas = new ArrayList<>(parts.size());
        for (MobSpawner.ParsedPart part : parts) {
            // Every token is looked up before anything spawns; the first unknown one is named to
            // the player and nothing spawns.
            var found = MobSpawner.lookup(part.mobToken());
            if (found.isEmpty()) {
                plugin.getMessageManager().send(p, Messages.SPAWNMOB_INVALID_MOB,
                    "{mob}", part.mobToken());
                return;
            }
            entries.add(found.get());
            datas.add(part.rawData());
        }
        // spawnmob.limit, default 10, clamped to 1..256.
        int serverLimit = Math.max(1, Math.min(256,
            plugin.getConfig().getInt("spawnmob.limit", 10)));
        // More entries than the limit are cut to the first serverLimit, and datas is cut the same
        // way so the two stay aligned by index.
        if (entries.size() > serverLimit) {
            entries = new ArrayList<>(entries.subList(0, serverLimit));
            datas = new ArrayList<>(datas.subList(0, serverLimit));
        }
        // Spawn whole stacks only, at most as many as fit the server limit.
        int count = Math.min(requested, Math.max(1, serverLimit / entries.size()));
        // Worked count: with limit 10, three entries and 5 requested, count is min(5, max(1, 10/3
        // = 3)) = 3 stacks, or 9 mobs; ten entries under limit 10 give 1 stack. Immutable copies
        // are what the runnable captures.
        final List<MobSpawner.MobEntry> finalEntries = List.copyOf(entries);
        final List<String> finalDatas = Collections.unmodifiableList(new ArrayList<>(datas));
        Runnable spawn = () -> {
            Location loc = p.getLocation();
            int spawnedStacks = 0;
            for (int i = 0; i < count; i++) {
                // A null stack ends the loop with SPAWNMOB_UNABLE; stacks already spawned remain,
                // and no success message is sent.
                if (MobSpawner.spawnStack(loc, finalEntries, finalDatas, p) == null) {
                    plugin.getMessageManager().send(p, Messages.SPAWNMOB_UNABLE);
                    return;
                }
                spawnedStacks++;
            }
            // The reported total counts every mob in every spawned stack, so 3 stacks of 3 entries
            // report 9.
            int total = spawnedStacks * finalEntries.size();
            // A single entry shows its canonical name, and several are joined with commas.
            String label = finalEntries.size() == 1
                ? finalEntries.get(0).canonicalName()
                : finalEntries.stream().map(MobSpawner.MobEntry::canonicalName)
                    .collect(Collectors.joining(","));
            plugin.getMessageManager().send(p, Messages.SPAWNMOB_SPAWNED,
                "{count}", Integer.toString(total), "{mob}", label);
        };
        if (identity.price().minor() > 0L) {
            if (paidSigns == null) {
                plugin.getMessageManager().send(p, Messages.SIGN_PAID_UNAVAILABLE);
                return;
            }
            paidSigns.start(p, identity, spawn);
        } else {
            spawn.run();
        }
    }

    /** Whether the spec parses and every mob in it is known. */
    private static boolean validMobSpec(String spec) {
        // Used at creation and adoption; runSpawnMob repeats the lookups at use time.
        if (spec == null || spec.isBlank()) { return false; }
        List<MobSpawner.ParsedPart> parts = MobSpawner.parseSpec(spec);
        if (parts.isEmpty()) { return false; }
        for (MobSpawner.ParsedPart part : parts) {
            if (MobSpawner.lookup(part.mobToken()).isEmpty()) { return false; }
        }
        return true;
    }

    /** Whether EssentialsX signs are adopted, by config or by the marker file. */
    public boolean adoptEssentialsSignsActive() {
        // The config switch wins. Otherwise the marker must exist as a regular file under the data
        // folder, so a directory of that name does not count.
        if (plugin.getConfig().getBoolean("adopt-essentials-signs", false)) { return true; }
        File folder = plugin.getDataFolder();
        return folder != null
            && Files.isRegularFile(folder.toPath().resolve(ESSENTIALS_SIGN_MARKER));
    }

    /** Adopt EssentialsX signs across the chunks that are currently loaded. */
    @SuppressWarnings("deprecation")
    public int adoptLoadedChunks() {
        // Counts faces, not signs: a sign with both faces adopted adds 2, while faces that already
        // have an identity or do not parse add nothing.
        int adopted = 0;
        Server server = plugin.getServer();
        if (server == null) { return 0; }
        for (World world : server.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                for (BlockState state : chunk.getTileEntities()) {
                    if (state instanceof Sign sign) {
                        for (Side side : Side.values()) {
                            if (adoptEssentialsSign(sign, side)) { adopted++; }
                        }
                    }
                }
            }
        }
        return adopted;
    }

    /**
     * Counts loaded essentials sign faces still lacking an allium identity.
     */
    @SuppressWarnings("deprecation")
    public int countLoadedEssentialsSigns() {
        // Same walk as adoptLoadedChunks but read-only, and with the same two conditions, so each
        // face counted here is one adoptLoadedChunks would adopt.
        int count = 0;
        Server server = plugin.getServer();
        if (server == null) { return 0; }
        for (World world : server.getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                for (BlockState state : chunk.getTileEntities()) {
                    if (state instanceof Sign sign) {
                        for (Side side : Side.values()) {
                            if (identity(sign, side).isEmpty()
                                && parseEssentialsFace(sign.getSide(side).getLines()).isPresent()) {
                                count++;
                            }
                        }
                    }
                }
            }
        }
        return count;
    }

    /**
     * Convert one face of an existing EssentialsX sign into an allium identity
     * by parsing the sign text.
     */
    @SuppressWarnings("deprecation")
    public boolean adoptEssentialsSign(Sign sign, Side side) {
        // Never overwrites an existing identity, so repeated calls on the same face return false.
        if (identity(sign, side).isPresent()) { return false; }
        Optional<SignIdentity> parsed = parseEssentialsFace(sign.getSide(side).getLines());
        if (parsed.isEmpty()) { return false; }
        sign.getPersistentDataContainer().set(key(side), PersistentDataType.STRING, parsed.get().encode());
        // The identity is written without forcing a changed block type and without physics.
        sign.update(false, false);
        return true;
    }

    /** Parse one face's text into an identity, or empty when it is no usable sign. */
    Optional<SignIdentity> parseEssentialsFace(String[] lines) {
        if (lines == null || lines.length < 4 || lines[0] == null
            || !lines[0].startsWith(ChatColor.DARK_BLUE.toString())) {
            return Optional.empty();
        }
        SignIdentity.Type type = header(lines[0]);
        // COLOR faces are never adopted.
        if (type == null || type == SignIdentity.Type.COLOR) { return Optional.empty(); }
        boolean publicWarp = type == SignIdentity.Type.WARP
            && "public".equalsIgnoreCase(plain(lines[2]));
        // There is no player here, so no permission is checked; the argument rules below match
        // changing except where noted.
        String argument = Objects.toString(plain(lines[1]), "");
        // Mirror the live-creation validation: normalize or reject; never adopt
        // a line whose argument would be unusable at execution time.
        if (type == SignIdentity.Type.REPAIR) {
            argument = argument.isEmpty() ? "hand" : argument.toLowerCase(Locale.ROOT);
            if (!Set.of("hand", "all").contains(argument)) { return Optional.empty(); }
        } else if (type == SignIdentity.Type.GAMEMODE) {
            try { argument = SignIdentity.normalizeGameMode(argument); }
            catch (IllegalArgumentException bad) { return Optional.empty(); }
        } else if (type == SignIdentity.Type.TIME) {
            try { argument = SignIdentity.normalizeTime(argument); }
            catch (IllegalArgumentException bad) { return Optional.empty(); }
        } else if (type == SignIdentity.Type.WEATHER) {
            try { argument = SignIdentity.normalizeWeather(argument); }
            catch (IllegalArgumentException bad) { return Optional.empty(); }
        } else if (type == SignIdentity.Type.RANDOMTELEPORT) {
            if (!argument.isEmpty() && !argument.matches("[a-zA-Z0-9_-]{1,32}")) { return Optional.empty(); }
        } else if (type == SignIdentity.Type.FREE) {
            if (resolveFreeItem(argument) == null) { return Optional.empty(); }
        } else if (type == SignIdentity.Type.ENCHANT) {
            String itemToken = argument.isEmpty() ? "*" : argument;
            if (!(itemToken.equals("*") || itemToken.equalsIgnoreCase("any"))
                && Material.matchMaterial(itemToken) == null) {
                return Optional.empty();
            }
            String rawEnchant = Objects.toString(plain(lines[2]), "");
            String[] parts = rawEnchant.split(":", 2);
            if (findEnchantment(parts[0]) == null) { return Optional.empty(); }
            int level = 1;
            if (parts.length == 2 && !parts[1].isEmpty()) {
                try { level = Integer.parseInt(parts[1].trim()); }
                catch (NumberFormatException bad) { return Optional.empty(); }
            }
            // Two differences from creation: a negative level is rejected instead of reset, and a
            // level above the enchantment's max is kept as written.
            if (level < 0) { return Optional.empty(); }
            argument = itemToken + "|" + parts[0].trim() + ":" + level;
        } else if (type == SignIdentity.Type.SPAWNMOB) {
            int amount;
            try { amount = Integer.parseInt(argument); }
            catch (NumberFormatException bad) { return Optional.empty(); }
            String mob = Objects.toString(plain(lines[2]), "");
            if (amount < 1 || amount > 256 || !validMobSpec(mob)) { return Optional.empty(); }
            argument = amount + "|" + mob;
        }
        // Same price layout as changing; COLOR cannot reach this point.
        int priceLine = switch (type) {
            case WARP -> publicWarp ? 3 : 2;
            case ENCHANT, SPAWNMOB -> 3;
            case TIME, WEATHER -> argument.isEmpty() ? -1 : 2;
            default -> 2;
        };
        Money price = new Money(0L);
        boolean priceOverride = false;
        if (priceLine >= 0) {
            String rawPrice = Objects.toString(plain(lines[priceLine]), "");
            if (!rawPrice.isEmpty()) {
                try {
                    // Price text is parsed as at creation but never compared with configuredCost;
                    // any parseable text sets priceOverride.
                    price = EconomyDisplay.read(plugin.getConfig()).parsePrice(rawPrice);
                    priceOverride = true;
                } catch (IllegalArgumentException | ArithmeticException bad) {
                    // Signs with an invalid price are not adopted.
                    return Optional.empty();
                }
            }
        }
        try {
            return Optional.of(new SignIdentity(
                UUID.randomUUID(), type, argument, publicWarp, price, priceOverride));
        } catch (IllegalArgumentException bad) {
            return Optional.empty();
        }
    }

    /**
     * Returns one item or null. First it tries a custom item from the item service, kept when
     * parseRef and create give a non-air stack, with any RuntimeException there meaning the name
     * is not custom. Then it tries Material.matchMaterial, so stone gives a single STONE stack,
     * while air and non-item materials give null.
     */
    private ItemStack resolveFreeItem(String spec) {
        if (spec == null || spec.isBlank()) { return null; }
        String trimmed = spec.trim();
        // Custom items first, then standard material names/ids.
        ItemService itemService = plugin.getItemService();
        if (itemService != null) {
            try {
                ItemRef ref = itemService.parseRef(trimmed);
                ResolutionResult result = itemService.create(ref);
                if (result.itemStack().isPresent() && !result.itemStack().get().getType().isAir()) {
                    return result.itemStack().get();
                }
            } catch (RuntimeException ignored) { /* not a custom item */ }
        }
        Material mat = Material.matchMaterial(trimmed);
        return mat == null || mat.isAir() || !mat.isItem() ? null : new ItemStack(mat, 1);
    }

    /**
     * Tries three lookups in order and returns the first hit: EnchantmentAdapter, then the
     * minecraft namespaced key in lower case (Sharpness becomes minecraft:sharpness), then the
     * legacy name in upper case. Exceptions and linkage errors from the first two fall through to
     * the next.
     */
    private static Enchantment findEnchantment(String raw) {
        if (raw == null || raw.isBlank()) { return null; }
        try {
            Optional<Enchantment> adapted = EnchantmentAdapter.find(raw.trim());
            if (adapted.isPresent()) { return adapted.get(); }
        } catch (RuntimeException | LinkageError ignored) { /* fall through */ }
        try {
            Enchantment byKey = Enchantment.getByKey(
                NamespacedKey.minecraft(raw.trim().toLowerCase(Locale.ROOT)));
            if (byKey != null) { return byKey; }
        } catch (RuntimeException | LinkageError ignored) { /* fall through */ }
        return Enchantment.getByName(raw.trim().toUpperCase(Locale.ROOT));
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void breaking(BlockBreakEvent event) {
        // Breaking is cancelled when any face carries an identity whose type the player may not
        // break; faces without an identity never block it.
        if (!(event.getBlock().getState() instanceof Sign sign)) { return; }
        for (Side side : Side.values()) {
            if (identity(sign, side).filter(id -> !permission(event.getPlayer(), "break", id.type())).isPresent()) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        // Drops the player's click budget and pending marker. A delayed use already queued still
        // runs and returns at its isOnline check.
        clicks.forget(event.getPlayer().getUniqueId());
        pending.remove(event.getPlayer().getUniqueId());
    }
}
