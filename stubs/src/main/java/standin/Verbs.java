// Stand-in host part: the console verbs for what no command gives (clicks, blocks, hits, menu slots, held item, spawning, claims, looking at inventories and places).
package standin;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.GriefPrevention;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.server.TabCompleteEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Each verb fires the event a client's action would and, when nothing cancels it, does what the server then does. */
final class Verbs {

    private Verbs() {
    }

    /** Runs on the main thread. {@code words} is the whole line split on spaces. */
    static void run(StandinServer server, String verb, Player player, String args, String[] words) {
        try {
            switch (verb) {
                case "tab" -> server.deliver(player.getName(), "[tab] " + ClientVerbs.tab(server, player, args));
                case "commands" -> server.deliver(player.getName(), "[commands] " + ClientVerbs.commands(server, player));
                case "message" -> ClientVerbs.message(server, player, words);
                case "pack" -> ClientVerbs.packStatus(server, player, words);
                case "click" -> click(server, player, words);
                case "break" -> breakBlock(server, player, words);
                case "place" -> place(server, player, words);
                case "sign" -> sign(server, player, args);
                case "hit" -> hit(server, player, words);
                case "interact" -> interact(server, player, words);
                case "hold" -> hold(server, player, words);
                case "slot" -> slot(server, player, words);
                case "close" -> player.closeInventory();
                case "inv" -> server.deliver(player.getName(), "[inventory] " + describe(player.getInventory()));
                case "menu" -> menu(server, player);
                case "where" -> server.deliver(player.getName(), "[location] " + describe(player.getLocation()));
                case "move" -> move(server, player, words);
                case "drop" -> drop(server, player);
                case "claim" -> claim(server, player, words);
                case "spawn" -> spawn(server, words);
                case "detonate" -> detonate(server, words);
                case "block" -> {
                    Block block = block(server, null, words, 1);
                    server.deliver(StandinServer.CONSOLE, "[block] " + block.getX() + " " + block.getY() + " "
                            + block.getZ() + " " + block.getType());
                }
                default -> server.deliver(StandinServer.CONSOLE, "Unknown verb " + verb);
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            server.deliver(StandinServer.CONSOLE, "Cannot " + verb + ": " + e.getMessage());
        }
    }

    /** Completes a command line as a client's request does: the command's completions, then TabCompleteEvent. */
    static List<String> tabComplete(StandinServer server, Player player, String buffer) {
        if (!buffer.startsWith("/")) {
            throw new IllegalArgumentException("a command line starts with /");
        }
        List<String> completions = server.getCommandMap().tabComplete(player, buffer.substring(1));
        TabCompleteEvent event = new TabCompleteEvent(player, buffer,
                completions == null ? new ArrayList<>() : new ArrayList<>(completions));
        server.getPluginManager().callEvent(event);
        return event.isCancelled() ? List.of() : List.copyOf(event.getCompletions());
    }

    /** The command roots the client would be sent: labels the player may use, after PlayerCommandSendEvent. */
    static List<String> commandsFor(StandinServer server, Player player) {
        Set<String> labels = new LinkedHashSet<>();
        server.getCommandMap().getKnownCommands().forEach((label, command) -> {
            if (command.testPermissionSilent(player)) {
                labels.add(label);
            }
        });
        List<String> sorted = new ArrayList<>(labels);
        sorted.sort(null);
        PlayerCommandSendEvent event = new PlayerCommandSendEvent(player, sorted);
        server.getPluginManager().callEvent(event);
        return List.copyOf(event.getCommands());
    }

    private static boolean cancelled(StandinServer server, Player player, String what, Event event) {
        server.getPluginManager().callEvent(event);
        if (event instanceof Cancellable cancellable && cancellable.isCancelled()) {
            server.deliver(StandinServer.CONSOLE, player.getName() + "'s " + what + " was cancelled");
            return true;
        }
        return false;
    }

    /** "click NAME left|right [X Y Z]": PlayerInteractEvent with the held item, at the block or the air. */
    private static void click(StandinServer server, Player player, String[] words) {
        boolean right = words[2].equalsIgnoreCase("right");
        if (!right && !words[2].equalsIgnoreCase("left")) {
            throw new IllegalArgumentException("left or right");
        }
        Block block = words.length >= 6 ? block(server, player, words, 3) : null;
        Action action = block == null ? (right ? Action.RIGHT_CLICK_AIR : Action.LEFT_CLICK_AIR)
                : (right ? Action.RIGHT_CLICK_BLOCK : Action.LEFT_CLICK_BLOCK);
        ItemStack held = player.getInventory().getItemInMainHand();
        cancelled(server, player, "click", new PlayerInteractEvent(player, action,
                held == null || held.isEmpty() ? null : held, block, EquipmentSlot.HAND));
    }

    /**
     * "break NAME X Y Z": BlockBreakEvent; unless cancelled the block turns to air, dropping what it
     * gives when the player is not in creative and the event still drops items.
     */
    private static void breakBlock(StandinServer server, Player player, String[] words) {
        Block block = block(server, player, words, 2);
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        if (!cancelled(server, player, "break", event)) {
            if (event.isDropItems() && player.getGameMode() != org.bukkit.GameMode.CREATIVE) {
                block.breakNaturally(player.getInventory().getItemInMainHand());
            }
            block.setType(Material.AIR);
        }
    }

    /** "move NAME X Y Z": a walk within the player's world; PlayerMoveEvent fires and, unless cancelled, the player stands at its target. */
    private static void move(StandinServer server, Player player, String[] words) {
        Location from = player.getLocation();
        Location to = new Location(from.getWorld(), Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                Double.parseDouble(words[4]), from.getYaw(), from.getPitch());
        PlayerMoveEvent event = new PlayerMoveEvent(player, from, to);
        if (!cancelled(server, player, "move", event) && event.getTo() != null) {
            ((StandinEntity) player).setLocation(event.getTo());
        }
    }

    /**
     * "drop NAME": the Q key: one of the held item leaves the hand as an item entity and
     * PlayerDropItemEvent fires; a cancel takes the entity back and returns the item to the hand.
     */
    private static void drop(StandinServer server, Player player) {
        ItemStack held = player.getInventory().getItemInMainHand();
        if (held == null || held.isEmpty()) {
            throw new IllegalArgumentException(player.getName() + " holds nothing");
        }
        ItemStack one = held.clone();
        one.setAmount(1);
        ItemStack before = held.clone();
        held.setAmount(held.getAmount() - 1);
        player.getInventory().setItemInMainHand(held.getAmount() > 0 ? held : null);
        org.bukkit.entity.Item item = StandinEntities.dropItem(player.getLocation(), one);
        if (cancelled(server, player, "drop", new org.bukkit.event.player.PlayerDropItemEvent(player, item))) {
            item.remove();
            player.getInventory().setItemInMainHand(before);
        }
    }

    /** "place NAME X Y Z": the held block is set, BlockPlaceEvent fires, a cancel puts the old block back. */
    private static void place(StandinServer server, Player player, String[] words) {
        Block block = block(server, player, words, 2);
        ItemStack held = player.getInventory().getItemInMainHand();
        if (held == null || held.isEmpty() || !held.getType().isBlock()) {
            throw new IllegalArgumentException(player.getName() + " holds no block");
        }
        Material before = block.getType();
        block.setType(held.getType());
        if (cancelled(server, player, "place", new BlockPlaceEvent(block, held.clone(), player, true,
                EquipmentSlot.HAND))) {
            block.setType(before);
        } else if (player.getGameMode() != org.bukkit.GameMode.CREATIVE) {
            held.setAmount(held.getAmount() - 1);
            player.getInventory().setItemInMainHand(held.getAmount() > 0 ? held : null);
        }
    }

    /**
     * "sign NAME X Y Z [front|back] LINE1|LINE2|LINE3|LINE4": the player writes a face of the sign there
     * (an oak sign stands there first when the block is none, as when the player has just placed it);
     * SignChangeEvent fires and, unless cancelled, the face takes the event's lines.
     */
    private static void sign(StandinServer server, Player player, String args) {
        String[] parts = args.split("\\s+", 5);
        if (parts.length < 3) {
            throw new IllegalArgumentException("sign NAME X Y Z [front|back] LINE1|LINE2|LINE3|LINE4");
        }
        Block block = player.getWorld().getBlockAt(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                Integer.parseInt(parts[2]));
        String text = parts.length > 3 ? args.split("\\s+", 4)[3] : "";
        Side side = Side.FRONT;
        String[] first = text.split("\\s+", 2);
        if (first[0].equalsIgnoreCase("front") || first[0].equalsIgnoreCase("back")) {
            side = first[0].equalsIgnoreCase("back") ? Side.BACK : Side.FRONT;
            text = first.length > 1 ? first[1] : "";
        }
        if (!(block.getState() instanceof Sign)) {
            block.setType(Material.OAK_SIGN);
        }
        String[] lines = {"", "", "", ""};
        String[] given = text.split("\\|", -1);
        for (int i = 0; i < Math.min(4, given.length); i++) {
            lines[i] = given[i].strip();
        }
        SignChangeEvent event = new SignChangeEvent(block, player, lines, side);
        if (!cancelled(server, player, "sign edit", event) && block.getState() instanceof Sign sign) {
            for (int i = 0; i < 4; i++) {
                sign.getSide(side).setLine(i, event.getLine(i));
            }
            sign.update(true, false);
        }
    }

    /** "hit NAME TARGET": EntityDamageByEntityEvent (1 damage); a living target takes the damage unless cancelled. */
    private static void hit(StandinServer server, Player player, String[] words) {
        Entity target = target(server, words[2]);
        // The damage is always 1 whatever the held item, unlike the server, which works it out
        // from the weapon and its enchantments.
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(player, target, 1.0);
        if (!cancelled(server, player, "hit", event) && target instanceof LivingEntity living) {
            living.damage(1.0, player);
        }
    }

    /** "interact NAME TARGET": PlayerInteractEntityEvent with the main hand. */
    private static void interact(StandinServer server, Player player, String[] words) {
        cancelled(server, player, "interact", new PlayerInteractEntityEvent(player, target(server, words[2]),
                EquipmentSlot.HAND));
    }

    /** "hold NAME SLOT": PlayerItemHeldEvent; the hotbar slot changes unless cancelled. */
    private static void hold(StandinServer server, Player player, String[] words) {
        int slot = Integer.parseInt(words[2]);
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("hotbar slots are 0 to 8");
        }
        if (!cancelled(server, player, "hold", new PlayerItemHeldEvent(player, slot))) {
            player.getInventory().setHeldItemSlot(slot);
        }
    }

    /**
     * "slot NAME RAWSLOT [left|right|shift]": InventoryClickEvent in the open view; unless cancelled a
     * plain click swaps the cursor with the slot (stacking alike items), a right click with a cursor
     * places one, a shift click moves the stack to the other inventory.
     */
    private static void slot(StandinServer server, Player player, String[] words) {
        InventoryView view = player.getOpenInventory();
        int raw = Integer.parseInt(words[2]);
        String how = words.length > 3 ? words[3].toLowerCase(Locale.ROOT) : "left";
        ClickType click = switch (how) {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            default -> throw new IllegalArgumentException("left, right or shift");
        };
        Inventory top = view.getTopInventory();
        int topSize = top.getSize();
        if (raw < 0 || raw >= topSize + view.getBottomInventory().getSize()) {
            throw new IllegalArgumentException("no slot " + raw + " in this view");
        }
        ItemStack current = view.getItem(raw);
        ItemStack cursor = player.getItemOnCursor();
        boolean hasItem = current != null && !current.isEmpty();
        boolean hasCursor = cursor != null && !cursor.isEmpty();
        InventoryAction action;
        if (click.isShiftClick()) {
            action = hasItem ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.NOTHING;
        } else if (!hasCursor) {
            // A right click on a stack with an empty cursor picks up everything here, where the
            // server picks up half (PICKUP_HALF).
            action = hasItem ? InventoryAction.PICKUP_ALL : InventoryAction.NOTHING;
        } else if (!hasItem) {
            action = click == ClickType.RIGHT ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_ALL;
        } else if (current.isSimilar(cursor)) {
            // A left click on alike items is always PLACE_SOME here, while the server reports
            // PLACE_ALL when the whole cursor fits.
            action = click == ClickType.RIGHT ? InventoryAction.PLACE_ONE : InventoryAction.PLACE_SOME;
        } else {
            action = InventoryAction.SWAP_WITH_CURSOR;
        }
        // Every top slot is CONTAINER here, even a furnace fuel or crafting result slot, which the
        // server types FUEL or RESULT.
        InventoryType.SlotType slotType = raw < topSize ? InventoryType.SlotType.CONTAINER
                : (raw >= topSize + 27 ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER);
        if (cancelled(server, player, "click", new InventoryClickEvent(view, slotType, raw, click, action))) {
            return;
        }
        switch (action) {
            case PICKUP_ALL -> {
                player.setItemOnCursor(current);
                view.setItem(raw, null);
            }
            case PLACE_ALL -> {
                view.setItem(raw, cursor);
                player.setItemOnCursor(null);
            }
            case PLACE_ONE -> {
                ItemStack one = cursor.clone();
                // Nothing stops this from going past the stack's maximum, which the server never
                // does.
                one.setAmount(hasItem ? current.getAmount() + 1 : 1);
                view.setItem(raw, one);
                cursor.setAmount(cursor.getAmount() - 1);
                player.setItemOnCursor(cursor.getAmount() > 0 ? cursor : null);
            }
            case PLACE_SOME -> {
                int moved = Math.min(cursor.getAmount(), current.getMaxStackSize() - current.getAmount());
                current.setAmount(current.getAmount() + moved);
                view.setItem(raw, current);
                cursor.setAmount(cursor.getAmount() - moved);
                player.setItemOnCursor(cursor.getAmount() > 0 ? cursor : null);
            }
            case SWAP_WITH_CURSOR -> {
                view.setItem(raw, cursor);
                player.setItemOnCursor(current);
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory other = raw < topSize ? view.getBottomInventory() : top;
                view.setItem(raw, null);
                for (ItemStack left : other.addItem(current).values()) {
                    view.setItem(raw, left);
                }
            }
            default -> {
            }
        }
    }

    private static void menu(StandinServer server, Player player) {
        InventoryView view = player.getOpenInventory();
        server.deliver(player.getName(), "[menu] " + view.getTitle() + " (" + view.getType() + "): "
                + describe(view.getTopInventory()));
    }

    /** "spawn TYPE X Y Z [WORLD]" */
    /** "claim NAME X1 Z1 X2 Z2": what GriefPrevention's claim tool makes, a claim of the player's over the columns between the corners. */
    private static void claim(StandinServer server, Player player, String[] words) {
        GriefPrevention gp = GriefPrevention.instance;
        if (words.length != 6 || gp == null) {
            throw new IllegalArgumentException("claim NAME X1 Z1 X2 Z2, with GriefPrevention installed");
        }
        int x1 = Integer.parseInt(words[2]);
        int z1 = Integer.parseInt(words[3]);
        int x2 = Integer.parseInt(words[4]);
        int z2 = Integer.parseInt(words[5]);
        World world = player.getWorld();
        Claim claim = new Claim(new Location(world, Math.min(x1, x2), world.getMinHeight(), Math.min(z1, z2)),
                new Location(world, Math.max(x1, x2), world.getMaxHeight(), Math.max(z1, z2)), player.getUniqueId());
        gp.dataStore.addClaim(claim);
        server.deliver(StandinServer.CONSOLE, "[claim] " + claim.getID());
    }

    private static void spawn(StandinServer server, String[] words) {
        EntityType type = EntityType.valueOf(words[1].toUpperCase(Locale.ROOT));
        World world = words.length > 5 ? server.getWorld(words[5]) : server.getWorlds().get(0);
        if (world == null) {
            throw new IllegalArgumentException("no world " + words[5]);
        }
        Entity entity = world.spawnEntity(new Location(world, Double.parseDouble(words[2]),
                Double.parseDouble(words[3]), Double.parseDouble(words[4])), type);
        server.deliver(StandinServer.CONSOLE, "[spawned] " + type + " " + entity.getUniqueId());
    }

    /**
     * "detonate UUID|TYPE": what the server does when a primed TNT's fuse runs out or an explosive
     * projectile lands (this host has no physics, so nothing explodes on its own): for the entity
     * with that id, or every entity of that type, ExplosionPrimeEvent, then EntityExplodeEvent with
     * the blocks within its power (a fireball's yield, else 4) of where it is; unless cancelled the
     * entity is gone and the blocks still in the event's list break, dropping what they give.
     */
    private static void detonate(StandinServer server, String[] words) {
        if (words.length != 2) {
            throw new IllegalArgumentException("detonate UUID|TYPE");
        }
        List<Entity> targets = new ArrayList<>();
        try {
            targets.add(target(server, words[1]));
        } catch (IllegalArgumentException notOne) {
            EntityType type = EntityType.valueOf(words[1].toUpperCase(Locale.ROOT));
            for (Entity entity : StandinEntities.all()) {
                if (entity.getType() == type) targets.add(entity);
            }
        }
        for (Entity entity : targets) {
            ExplosionPrimeEvent prime = new ExplosionPrimeEvent(entity);
            server.getPluginManager().callEvent(prime);
            if (prime.isCancelled()) {
                server.deliver(StandinServer.CONSOLE, "[detonated] " + entity.getType() + " was defused");
                continue;
            }
            // Power comes from the entity alone. A radius a plugin sets on ExplosionPrimeEvent is
            // ignored here, unlike the server, which explodes with the event's radius. Every
            // entity but a fireball gets 4, creepers too.
            float power = entity instanceof StandinEntities.FireballEntity fireball ? fireball.yield() : 4.0F;
            Location at = entity.getLocation();
            World world = at.getWorld();
            List<Block> blocks = new ArrayList<>();
            int r = (int) Math.ceil(power);
            for (int dx = -r; dx <= r; dx++) {
                for (int dy = -r; dy <= r; dy++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // Every block within a sphere whose radius is the power is taken, except
                        // bedrock, obsidian and barriers. Vanilla instead casts rays that blast
                        // resistance weakens, so it breaks fewer blocks.
                        if (dx * dx + dy * dy + dz * dz > power * power) continue;
                        Block block = world.getBlockAt(at.getBlockX() + dx, at.getBlockY() + dy, at.getBlockZ() + dz);
                        Material type = block.getType();
                        if (!type.isAir() && type != Material.BEDROCK && type != Material.OBSIDIAN
                                && type != Material.BARRIER) {
                            blocks.add(block);
                        }
                    }
                }
            }
            EntityExplodeEvent event = new EntityExplodeEvent(entity, at, blocks);
            server.getPluginManager().callEvent(event);
            entity.remove();
            int broken = 0;
            if (!event.isCancelled()) {
                for (Block block : event.blockList()) {
                    if (!block.getType().isAir()) {
                        block.breakNaturally(null);
                        broken++;
                    }
                }
            }
            server.deliver(StandinServer.CONSOLE, "[detonated] " + entity.getType() + " at " + describe(at)
                    + (event.isCancelled() ? ": cancelled" : ": " + broken + " blocks broken"));
        }
    }

    /** The block at words[from..from+2], in the player's world (or words[from+3], or the first world). */
    private static Block block(StandinServer server, Player player, String[] words, int from) {
        World world = words.length > from + 3 ? server.getWorld(words[from + 3])
                : player != null ? player.getWorld() : server.getWorlds().get(0);
        if (world == null) {
            throw new IllegalArgumentException("no such world");
        }
        return world.getBlockAt(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]),
                Integer.parseInt(words[from + 2]));
    }

    private static Entity target(StandinServer server, String name) {
        Player player = server.getPlayerExact(name);
        if (player != null) {
            return player;
        }
        try {
            Entity entity = server.getEntity(UUID.fromString(name));
            if (entity != null) {
                return entity;
            }
        } catch (IllegalArgumentException notUuid) {
            // Reported below.
        }
        throw new IllegalArgumentException("no player or entity " + name);
    }

    static String describe(Inventory inventory) {
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item != null && !item.isEmpty()) {
                String name = item.hasItemMeta() && item.getItemMeta().hasDisplayName()
                        ? " \"" + org.bukkit.ChatColor.stripColor(item.getItemMeta().getDisplayName()) + "\"" : "";
                parts.add(i + ": " + item.getType() + " x" + item.getAmount() + name);
            }
        }
        return parts.isEmpty() ? "(empty)" : String.join(", ", parts);
    }

    static String describe(Location location) {
        return (location.getWorld() == null ? "?" : location.getWorld().getName())
                + String.format(Locale.ROOT, " %.2f %.2f %.2f %.1f %.1f", location.getX(), location.getY(),
                location.getZ(), location.getYaw(), location.getPitch());
    }
}
