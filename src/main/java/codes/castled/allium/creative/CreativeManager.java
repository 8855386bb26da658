package codes.castled.allium.creative;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.essentials.UtilitySupport;
import codes.castled.allium.item.SlotCodec;
import codes.castled.allium.message.Messages;
import codes.castled.allium.tool.BukkitParticles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Color;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.TNTPrimeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityPlaceEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.hanging.HangingBreakByEntityEvent;
import org.bukkit.event.hanging.HangingPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCreativeEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.jetbrains.annotations.Nullable;

/**
 * Polices creative mode: each guarded action needs its {@code allium.gamemode.creative.<action>}
 * key, blacklisted blocks, entities, items and commands are refused, and creative and the other
 * modes can keep separate inventories. Players who enter creative or spectator without the
 * matching {@code allium.gamemode.<mode>} permission are reported to staff.
 *
 * <p>Spectators need {@code allium.gamemode.spectator.teleport} to teleport by spectating.
 */
public final class CreativeManager implements Listener {

  public static final String PERMISSION_PREFIX = "allium.gamemode.creative.";
  public static final String PERMISSION_INVENTORY =
      PERMISSION_PREFIX + "inventory";
  public static final String PERMISSION_SPECTATOR_TELEPORT = "allium.gamemode.spectator.teleport";

  /** Holders receive the gamemode audit alerts. */
  public static final String PERMISSION_ALERTS = "allium.alerts";

  /** {@link InventoryType} names treated as guarded containers. */
  private static final Set<String> CONTAINER_TYPES =
      Set.of(
          "CHEST", "BARREL", "DISPENSER", "DROPPER", "HOPPER",
          "FURNACE", "BLAST_FURNACE", "SMOKER", "BREWING", "ENCHANTING", "ANVIL",
          "GRINDSTONE", "LOOM", "CARTOGRAPHY", "SMITHING", "SMITHING_NEW", "STONECUTTER",
          "BEACON", "SHULKER_BOX", "WORKBENCH",
          "ENDER_CHEST", "CRAFTER", "LECTERN", "CHISELED_BOOKSHELF", "DECORATED_POT",
          "MERCHANT");

  private final PluginStart plugin;
  private final SlotCodec slots = new SlotCodec();

  /** Parsed settings; hot-path reads stay lock-free against reload. */
  record Settings(
      boolean separateInventories,
      boolean restoreOnJoin,
      boolean audit,
      long cooldownMillis,
      Set<Material> blockedBlocks,
      Set<EntityType> blockedEntities,
      Set<Material> blockedItems,
      List<String> blockedCommands,
      boolean protectTnt) {

    static Settings read(@Nullable ConfigurationSection section, Logger log) {
      ConfigurationSection c = section;
      Set<Material> blocks = EnumSet.noneOf(Material.class);
      Set<EntityType> entities = EnumSet.noneOf(EntityType.class);
      Set<Material> items = EnumSet.noneOf(Material.class);
      List<String> commands = new ArrayList<>();
      if (c != null) {
        for (String name : c.getStringList("blacklist.blocks")) {
          Material m = Material.matchMaterial(name);
          if (m == null) log.warning("creative-manager.blacklist.blocks: unknown block " + name);
          else blocks.add(m);
        }
        for (String name : c.getStringList("blacklist.entities")) {
          EntityType entity = entityType(name);
          if (entity == null) log.warning("creative-manager.blacklist.entities: unknown entity " + name);
          else entities.add(entity);
        }
        for (String name : c.getStringList("blacklist.items")) {
          Material m = Material.matchMaterial(name);
          if (m == null) log.warning("creative-manager.blacklist.items: unknown item " + name);
          else items.add(m);
        }
        for (String command : c.getStringList("blacklist.commands")) {
          String head = commandLine(command);
          // Entries that normalise to empty are skipped, since an empty entry would match any
          // command that begins with a space.
          if (!head.isEmpty()) commands.add(head);
        }
      }
      // A missing section turns every switch on and leaves all blacklists empty.
      return new Settings(
          c == null || c.getBoolean("separate-inventories", true),
          c == null || c.getBoolean("restore-gamemode-on-join", true),
          c == null || c.getBoolean("audit", true),
          Math.max(0, c == null ? 10 : c.getInt("message-cooldown-seconds", 10)) * 1000L,
          Set.copyOf(blocks), Set.copyOf(entities), Set.copyOf(items), List.copyOf(commands),
          c == null || c.getBoolean("protect-tnt", true));
    }
  }

  /**
   * Normalises the command blacklist and typed commands alike, so entries match regardless of a
   * leading slash, namespace, case, or the amount of whitespace between words.
   */
  static String commandLine(@Nullable String raw) {
    if (raw == null) return "";
    // Example: "  /Minecraft:GIVE   @p  stone" becomes "give @p stone".
    String line = raw.trim().replaceAll("\\s+", " ").toLowerCase(java.util.Locale.ROOT);
    if (line.startsWith("/")) line = line.substring(1);
    int space = line.indexOf(' ');
    String label = space < 0 ? line : line.substring(0, space);
    // Only the first word is searched for a namespace, so colons in later arguments are kept.
    int colon = label.lastIndexOf(':');
    return colon < 0 ? line : line.substring(colon + 1);
  }

  /** True when a typed command matches a blacklist entry or begins with it as a word boundary. */
  static boolean commandBlocked(List<String> blocked, String typed) {
    String line = commandLine(typed);
    for (String entry : blocked) {
      // Requiring a following space makes "give" block "give x" but not "giveall".
      if (line.equals(entry) || line.startsWith(entry + " ")) return true;
    }
    return false;
  }

  /** True for a block item that would place a container already holding something. */
  static boolean filledContainer(@Nullable ItemStack item) {
    // Each step narrows the type, so null items, items without block state, and non-container
    // blocks are all false.
    return item != null
        && item.getItemMeta() instanceof BlockStateMeta meta
        && meta.hasBlockState()
        && meta.getBlockState() instanceof Container container
        && !container.getInventory().isEmpty();
  }

  /** The player behind a priming: the primer itself, or the player who shot the projectile. */
  @Nullable
  static Player primingPlayer(@Nullable Entity primer) {
    if (primer instanceof Player player) return player;
    // Only a player-shot projectile counts; dispensers and mobs leave the priming unattributed and
    // TNT is allowed.
    if (primer instanceof Projectile projectile
        && projectile.getShooter() instanceof Player shooter) {
      return shooter;
    }
    return null;
  }

  /**
   * A swap prepared in {@code prepareSwap} and committed in {@code applySwap} once the gamemode
   * change was not cancelled. Both inventories are encoded and decoded up front, so a failure
   * cancels the change before anything moves.
   */
  private record PreparedSwap(
      GameMode to,
      CreativeInventoryPolicy.Group from,
      CreativeInventoryPolicy.Group target,
      byte[] outgoing,
      ItemStack[] incoming) {}

  private final NamespacedKey groupKey;
  private final NamespacedKey lastModeKey;
  private final Map<CreativeInventoryPolicy.Group, NamespacedKey> stashKeys = new HashMap<>();
  private final NamespacedKey creativeItemKey;
  private final NamespacedKey armorKey;
  private final NamespacedKey savedArmorKey;
  /** Swapped on reload; every hot-path read takes one stable snapshot of it. */
  private volatile CreativeItems.Settings items;

  @Nullable private CreativePlacedBlocks placedBlocks;

  /** Per-player message throttle, so a spam-clicking player can't flood chat. */
  private final Map<UUID, Long> lastMessage = new HashMap<>();

  /** Cross-event carrier for {@link PreparedSwap}; entries are keyed per player and short-lived. */
  private final Map<UUID, PreparedSwap> prepared = new HashMap<>();

  /** Swapped on reload; every hot-path read takes one stable snapshot of it. */
  private volatile Settings settings;

  public CreativeManager(PluginStart plugin) {
    this.plugin = plugin;
    this.groupKey = new NamespacedKey(plugin, "creative_group");
    this.lastModeKey = new NamespacedKey(plugin, "last_gamemode");
    this.creativeItemKey = new NamespacedKey(plugin, "creative_item");
    this.armorKey = new NamespacedKey(plugin, "creative_armor");
    this.savedArmorKey = new NamespacedKey(plugin, "creative_saved_armor");
    for (CreativeInventoryPolicy.Group group : CreativeInventoryPolicy.Group.values()) {
      stashKeys.put(group, new NamespacedKey(plugin, "creative_stash_" + group.id()));
    }
    reload();
  }

  public void reload() {
    this.settings =
        Settings.read(plugin.getConfig().getConfigurationSection("creative-manager"), plugin.getLogger());
    this.items = CreativeItems.Settings.read(
        plugin.getConfig().getConfigurationSection("creative-manager"),
        plugin.getLogger()::warning);
    if (placedBlocks != null) placedBlocks.reload();
  }

  public void enable() {
    plugin.getServer().getPluginManager().registerEvents(this, plugin);
    this.placedBlocks = new CreativePlacedBlocks(plugin);
    placedBlocks.enable();
    hookPickBlock();
    // Players already online missed their join event.
    for (Player player : plugin.getServer().getOnlinePlayers()) reconcile(player);
  }

  public void disable() {
    HandlerList.unregisterAll(this);
    if (placedBlocks != null) placedBlocks.disable();
    prepared.clear();
    lastMessage.clear();
  }

  /** Whether this player's mode groups keep separate inventories (the inventory key opts out). */
  private boolean separates(Player player) {
    return settings.separateInventories() && !player.hasPermission(PERMISSION_INVENTORY);
  }

  /** The group whose inventory is currently loaded, as recorded on the player. */
  @Nullable
  private CreativeInventoryPolicy.Group activeGroup(Player player) {
    return CreativeInventoryPolicy.Group.parse(
            player.getPersistentDataContainer().get(groupKey, PersistentDataType.STRING))
        .orElse(null);
  }

  private void markActive(Player player, CreativeInventoryPolicy.Group group) {
    player.getPersistentDataContainer().set(groupKey, PersistentDataType.STRING, group.id());
  }

  /**
   * Phase one: everything risky is encoded and decoded now, so an unreadable stash cancels the
   * change while both inventories and the recorded group are still exactly as they were. Nothing
   * is written until {@link #applySwap}.
   */
  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
  public void prepareSwap(PlayerGameModeChangeEvent event) {
    Player player = event.getPlayer();
    // Any swap left from an earlier event is dropped first, so applySwap can only ever see the one
    // prepared for this event.
    prepared.remove(player.getUniqueId());
    if (!player.isOnline() || !separates(player)) return;

    Optional<CreativeInventoryPolicy.Group> target =
        CreativeInventoryPolicy.swapTo(
            activeGroup(player), player.getGameMode().name(), event.getNewGameMode().name());
    if (target.isEmpty()) return;
    // Without a recorded group, the current inventory belongs to the group of the mode being left.
    CreativeInventoryPolicy.Group recorded = activeGroup(player);
    // orElseThrow is reached only when swapTo returned a target, which implies the mode being left
    // belongs to a group; otherwise this throws outside the try and the change is not prepared.
    CreativeInventoryPolicy.Group from =
        recorded != null
            ? recorded
            : CreativeInventoryPolicy.groupOf(player.getGameMode().name()).orElseThrow();

    // Close any open view before the inventory changes.
    player.closeInventory();
    try {
      byte[] outgoing = encode(player.getInventory().getContents());
      ItemStack[] incoming =
          decode(
              player
                  .getPersistentDataContainer()
                  .get(stashKeys.get(target.get()), PersistentDataType.BYTE_ARRAY),
              player.getInventory().getContents().length);
      prepared.put(player.getUniqueId(), new PreparedSwap(
          event.getNewGameMode(), from, target.get(), outgoing, incoming));
    } catch (IOException | RuntimeException failure) {
      event.setCancelled(true);
      plugin.getLogger()
          .warning(
              "Refused "
                  + player.getName()
                  + "'s gamemode change to "
                  + event.getNewGameMode()
                  + ": their "
                  + target.get().id()
                  + " inventory could not be swapped ("
                  + failure.getMessage()
                  + ")");
      // Bypasses the cooldown, so each failed attempt warns.
      notify(
          event.getPlayer(),
          Messages.CREATIVE_INVENTORY_FAILED,
          "{group}",
          target.get().id());
    }
  }

  /** Phase two: commits the prepared swap, but only when the change was not cancelled. */
  @EventHandler(priority = EventPriority.MONITOR)
  public void applySwap(PlayerGameModeChangeEvent event) {
    Player player = event.getPlayer();
    // The entry is removed before the cancel check, so a cancelled change never leaves a stale
    // swap behind for the player's next change.
    PreparedSwap swap = prepared.remove(player.getUniqueId());
    if (event.isCancelled()) return;
    swap(player, swap, event.getNewGameMode());
    afterSwitch(player, player.getGameMode(), event.getNewGameMode());
  }

  private void swap(Player player, @Nullable PreparedSwap swap, GameMode to) {
    // A prepared swap is applied only when its mode still equals the final new mode; if a later
    // listener changed the target, the prepared inventories no longer fit and are ignored.
    if (swap == null || swap.to() != to) {
      // Nothing prepared: the inventory belongs to the group being entered. Sharers always re-tag;
      // a separating player only gets a tag when none is recorded yet.
      CreativeInventoryPolicy.groupOf(to.name()).ifPresent(group -> {
        if (activeGroup(player) == null || !separates(player)) markActive(player, group);
      });
      return;
    }
    PersistentDataContainer data = player.getPersistentDataContainer();
    PlayerInventory inventory = player.getInventory();
    // Order matters: the outgoing inventory is stored before the incoming one is loaded, so a
    // failure between these writes never loses the items the player was holding.
    data.set(stashKeys.get(swap.from()), PersistentDataType.BYTE_ARRAY, swap.outgoing());
    inventory.setContents(swap.incoming());
    // The target stash is now live: drop it so it can't be loaded a second time. A missing stash
    // decodes as an empty inventory.
    data.remove(stashKeys.get(swap.target()));
    markActive(player, swap.target());
    player.updateInventory();
    notify(player, Messages.CREATIVE_INVENTORY_SWAPPED, "{group}", swap.target().id());
  }

  /**
   * Runs when the gamemode actually changes into or out of creative. Effects may be cleared, and
   * creative armour is put on when entering and taken off when leaving; with a shared inventory
   * the armour the player already wore is saved and given back on exit.
   */
  private void afterSwitch(Player player, GameMode from, GameMode to) {
    boolean entering = to == GameMode.CREATIVE && from != GameMode.CREATIVE;
    boolean leaving = from == GameMode.CREATIVE && to != GameMode.CREATIVE;
    if (!entering && !leaving) return;

    // Effects are cleared both on entering and leaving creative, unless keep-effects is held.
    if (items.clearEffects() && !can(player, "keep-effects")) {
      for (PotionEffect effect : List.copyOf(player.getActivePotionEffects())) {
        player.removePotionEffect(effect.getType());
      }
    }
    if (leaving) takeOffCreativeArmor(player);

    // Players with own-armor keep what they wear.
    if (entering && items.armorEnabled() && !can(player, "own-armor")) putOnCreativeArmor(player);
  }

  private void putOnCreativeArmor(Player player) {
    PlayerInventory inventory = player.getInventory();
    // A SHARED inventory's own armour is sitting in the slots about to be replaced, so it must be
    // saved first or the player's real equipment is lost.
    if (!separates(player)) {
      ItemStack[] own = inventory.getArmorContents();
      boolean any = false;
      for (ItemStack piece : own) {
        // Pieces already tagged as creative armour are not counted, so re-entering creative never
        // saves creative armour as the player's own.
        any |= piece != null
            && !piece.getType().isAir()
            && !CreativeItems.creativeArmor(piece, armorKey);
      }
      if (any) {
        try {
          player
              .getPersistentDataContainer()
              .set(savedArmorKey, PersistentDataType.BYTE_ARRAY, encode(own));
        } catch (IOException | RuntimeException failure) {
          plugin.getLogger().warning("Kept " + player.getName()
              + "'s own armour in creative: it could not be saved (" + failure.getMessage() + ")");
          // If the real armour cannot be saved it is left on and no creative armour is applied, so
          // nothing is overwritten.
          return;
        }
      }
    }
    List<CreativeItems.ArmorPiece> pieces = items.armor();
    // Armour contents run boots, leggings, chestplate, helmet, so the configured list is applied
    // in reverse; it must hold at least four entries or get(3) throws.
    inventory.setArmorContents(new ItemStack[] {
      CreativeItems.armorItem(pieces.get(3), armorKey),
      CreativeItems.armorItem(pieces.get(2), armorKey),
      CreativeItems.armorItem(pieces.get(1), armorKey),
      CreativeItems.armorItem(pieces.get(0), armorKey)
    });
    player.updateInventory();
  }

  private void takeOffCreativeArmor(Player player) {
    PlayerInventory inventory = player.getInventory();
    boolean changed = false;
    // Creative armour is recognised by its tag wherever it ended up.
    ItemStack[] contents = inventory.getContents();
    // The whole inventory is scanned because creative armour may have been moved out of the armour
    // slots before leaving.
    for (int i = 0; i < contents.length; i++) {
      if (CreativeItems.creativeArmor(contents[i], armorKey)) {
        contents[i] = null;
        changed = true;
      }
    }
    if (changed) inventory.setContents(contents);

    // Return whatever the player wore when they entered, never overwriting real equipment.
    byte[] saved = player
        .getPersistentDataContainer()
        .get(savedArmorKey, PersistentDataType.BYTE_ARRAY);
    if (saved != null) {
      try {
        // Decoded to four slots to match the armour array; a slot is filled only when currently
        // empty, so gear put on meanwhile is kept.
        ItemStack[] own = decode(saved, 4);
        ItemStack[] worn = inventory.getArmorContents();
        List<ItemStack> displaced = new ArrayList<>();
        for (int i = 0; i < worn.length && i < own.length; i++) {
          if (worn[i] == null || worn[i].getType().isAir()) worn[i] = own[i];
          else if (own[i] != null && !own[i].getType().isAir()) displaced.add(own[i]);
        }
        inventory.setArmorContents(worn);
        // Saved pieces whose slot is occupied go to the inventory, or drop at the player's feet.
        for (ItemStack piece : inventory.addItem(displaced.toArray(new ItemStack[0])).values()) {
          player.getWorld().dropItemNaturally(player.getLocation(), piece);
        }
        // The saved armour is removed only after a successful restore; on failure it stays stored
        // for a later attempt.
        player.getPersistentDataContainer().remove(savedArmorKey);
      } catch (IOException | RuntimeException failure) {
        plugin.getLogger().warning("Could not give back " + player.getName()
            + "'s own armour: " + failure.getMessage());
      }
    }
    // Resync only when something was touched, to avoid a needless client update on every mode
    // change.
    if (changed || saved != null) player.updateInventory();
  }

  /**
   * Guards Paper's pick-item event. Registered reflectively so the plugin still loads on servers
   * without it.
   */
  @SuppressWarnings("unchecked")
  private void hookPickBlock() {
    Class<? extends Event> type;
    try {
      type = (Class<? extends Event>)
          Class.forName("io.papermc.paper.event.player.PlayerPickItemEvent");
    } catch (ClassNotFoundException | LinkageError absent) {
      return;
    }
    plugin.getServer().getPluginManager().registerEvent(
        type,
        this,
        EventPriority.HIGH,
        (listener, event) -> {
          // The event is reached through its interfaces because its concrete type is not compiled
          // against.
          if (!(event instanceof PlayerEvent playerEvent)
              || !(event instanceof Cancellable cancellable)) {
            return;
          }
          Player player = playerEvent.getPlayer();
          if (creative(player) && !can(player, "pickblock")) {
            cancellable.setCancelled(true);
            deny(player, "use pick block", null);
          }
        },
        plugin,
        true);
  }

  /**
   * Loads the right inventory for a player's current mode when the recorded group no longer
   * matches it, e.g. after a mode change this listener never saw. Runs on enable and on join.
   */
  private void reconcile(Player player) {
    Optional<CreativeInventoryPolicy.Group> current =
        CreativeInventoryPolicy.groupOf(player.getGameMode().name());
    if (current.isEmpty()) return;
    CreativeInventoryPolicy.Group active = activeGroup(player);
    // Only separating players with a recorded group are swapped; sharers and untagged players just
    // get the current mode's group recorded below.
    if (separates(player) && active != null) {
      if (active == current.get()) return;
      // The in-memory inventory belongs to the recorded group: stash it there and load the
      // current group's.
      try {
        byte[] outgoing = encode(player.getInventory().getContents());
        ItemStack[] incoming = decode(
            player.getPersistentDataContainer().get(stashKeys.get(current.get()), PersistentDataType.BYTE_ARRAY),
            player.getInventory().getContents().length);
        // Same order as swap: stash the live inventory under the recorded group before loading,
        // and drop the loaded stash so it cannot be loaded twice.
        player.getPersistentDataContainer().set(stashKeys.get(active), PersistentDataType.BYTE_ARRAY, outgoing);
        player.getInventory().setContents(incoming);
        player.getPersistentDataContainer().remove(stashKeys.get(current.get()));
        markActive(player, current.get());
        player.updateInventory();
        plugin.getLogger().info("Loaded " + player.getName() + "'s " + current.get().id()
            + " inventory for their " + player.getGameMode().name().toLowerCase(java.util.Locale.ROOT)
            + " mode on join.");
      } catch (IOException | RuntimeException failure) {
        plugin.getLogger().warning("Could not load " + player.getName() + "'s " + current.get().id()
            + " inventory on join: " + failure.getMessage());
      }
      return;
    }
    // Sharers, and players without a recorded group: credit the mode they are in.
    markActive(player, current.get());
  }

  /** Stored gzip-compressed, since a full inventory encodes to a lot of text. */
  private byte[] encode(ItemStack[] contents) throws IOException {
    String text = slots.encode(contents);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
      gzip.write((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
    }
    return bytes.toByteArray();
  }

  private ItemStack[] decode(byte @Nullable [] stored, int size) throws IOException {
    // A missing stash is an empty inventory of the requested size, so entering a group for the
    // first time loads nothing and still succeeds.
    if (stored == null) return new ItemStack[size];
    String text;
    try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(stored))) {
      // The read is capped at 4 MiB plus 4 KiB of decompressed bytes, so a stash that inflates
      // past that is cut short and then fails to decode, which makes the caller refuse the swap
      // instead of loading a partial inventory.
      text = new String(gzip.readNBytes(4 * 1024 * 1024 + 4096), StandardCharsets.UTF_8);
    }
    return slots.decode(text, size);
  }

  /** {@code restore-gamemode-on-join} plus an audit for players who joined in creative or spectator. */
  @EventHandler(priority = EventPriority.LOWEST)
  public void onJoin(PlayerJoinEvent event) {
    Player player = event.getPlayer();
    // First, so any mode change below credits the RIGHT stash.
    reconcile(player);

    GameMode last =
        parseMode(
            player
                .getPersistentDataContainer()
                .get(lastModeKey, PersistentDataType.STRING));
    GameMode joined = player.getGameMode();
    // Restore only moves survival or adventure joiners back to creative or spectator, and only
    // when last-mode was saved by onQuit.
    if (settings.restoreOnJoin()
        && last != null
        && (last == GameMode.CREATIVE || last == GameMode.SPECTATOR)
        && (joined == GameMode.SURVIVAL || joined == GameMode.ADVENTURE)
        // Only if they still hold it: a revoked mode must not silently come back.
        && player.hasPermission("allium.gamemode." + last.name().toLowerCase(java.util.Locale.ROOT))) {
      player.setGameMode(last);
      plugin.getLogger().info("Restored " + player.getName() + " to "
          + last.name().toLowerCase(java.util.Locale.ROOT)
          + " from their last session (joined in "
          + joined.name().toLowerCase(java.util.Locale.ROOT) + ").");
    } else if (joined == GameMode.CREATIVE || joined == GameMode.SPECTATOR) {
      audit(player, "joined in", joined, joined);
    }
  }

  /**
   * An unknown or hand-edited stored name yields null, which skips the restore instead of throwing
   * during join.
   */
  private static @Nullable GameMode parseMode(@Nullable String name) {
    if (name == null) return null;
    try {
      return GameMode.valueOf(name);
    } catch (IllegalArgumentException ignored) {
      return null;
    }
  }

  /** Remembers the player's mode on the way out, so the next join can restore it. */
  @EventHandler(priority = EventPriority.MONITOR)
  public void onQuit(PlayerQuitEvent event) {
    Player player = event.getPlayer();
    player
        .getPersistentDataContainer()
        .set(lastModeKey, PersistentDataType.STRING, player.getGameMode().name());
    lastMessage.remove(player.getUniqueId());
    prepared.remove(player.getUniqueId());
  }

  /** Reports switches into creative or spectator. */
  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
  public void auditChange(PlayerGameModeChangeEvent event) {
    GameMode to = event.getNewGameMode();
    if (to == GameMode.CREATIVE || to == GameMode.SPECTATOR) {
      audit(event.getPlayer(), "switched to", event.getPlayer().getGameMode(), to);
    }
  }

  private void audit(Player player, String cause, GameMode from, GameMode to) {
    String mode = to.name().toLowerCase(java.util.Locale.ROOT);
    // No alert when auditing is off or the player holds the node for the mode they entered.
    if (!settings.audit() || player.hasPermission("allium.gamemode." + mode)) return;

    // The permission placeholder is filled with the concrete node for this mode.
    String shownMode = UtilitySupport.titleCase(mode);
    // Pairs of placeholder and value; the literal "allium.gamemode.{to}" is listed before "{to}"
    // so the whole node is filled in first.
    String[] replacements = {
      "allium.gamemode.{to}", "allium.gamemode." + mode,
      "{player}", player.getName(),
      "{cause}", cause + " " + shownMode,
      "{from}", UtilitySupport.titleCase(from.name()),
      "{to}", shownMode};

    plugin
        .getLogger()
        .warning(
            "[GamemodeAudit] " + player.getName() + " " + cause + " " + mode
                + " (from " + from.name().toLowerCase(java.util.Locale.ROOT)
                + ") without allium.gamemode." + mode);
    for (Player staff : plugin.getServer().getOnlinePlayers()) {
      if (staff.hasPermission(PERMISSION_ALERTS)) {
        plugin.getMessageManager().send(staff, Messages.CREATIVE_AUDIT, replacements);
      }
    }
  }

  /** Teleporting by spectating needs its own permission. */
  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onSpectatorTeleport(PlayerTeleportEvent event) {
    if (event.getCause() == PlayerTeleportEvent.TeleportCause.SPECTATE
        && !event.getPlayer().hasPermission(PERMISSION_SPECTATOR_TELEPORT)) {
      event.setCancelled(true);
      notify(event.getPlayer(), Messages.SPECTATOR_TELEPORT_DENIED);
    }
  }

  // ------------------------------------------------------------------
  // Checks. Every guarded action funnels through can(action), i.e.
  // allium.gamemode.creative.<action>.
  // ------------------------------------------------------------------

  private static boolean creative(Player player) {
    return player.getGameMode() == GameMode.CREATIVE;
  }

  private static boolean can(Player player, String action) {
    return player.hasPermission(PERMISSION_PREFIX + action);
  }

  /** Denies the action: fail particles at the location (or the player), plus a short message. */
  private void deny(Player player, String action, @Nullable Location at) {
    fizzle(at != null ? at : player.getLocation());
    notify(player, Messages.CREATIVE_RESTRICTED, "{action}", action);
  }

  private void denyBlacklisted(Player player, String target, @Nullable Location at) {
    fizzle(at != null ? at : player.getLocation());
    notify(player, Messages.CREATIVE_BLACKLISTED, "{target}", target);
  }

  // ------------------------------------------------------------------
  // Feedback: a short puff and a throttled chat line.
  // ------------------------------------------------------------------

  private void notify(Player player, Messages message, String... replacements) {
    long now = System.currentTimeMillis();
    Long last = lastMessage.get(player.getUniqueId());
    boolean progress = message == Messages.CREATIVE_INVENTORY_SWAPPED
        || message == Messages.CREATIVE_INVENTORY_FAILED;
    // Inventory swap notices are never swallowed by the cooldown.
    if (!progress && last != null && now - last < settings.cooldownMillis()) return;
    // Failure notices still start the cooldown, while swap notices never do, so a completed swap
    // cannot hide the next denial.
    if (message != Messages.CREATIVE_INVENTORY_SWAPPED) lastMessage.put(player.getUniqueId(), now);
    plugin.getMessageManager().send(player, message, replacements);
  }

  /** A small red puff at the offending block (or the player) so a denied attempt is visible. */
  private static void fizzle(Location at) {
    if (at.getWorld() == null) return;
    BukkitParticles.resolve("dust")
        .ifPresent(
            particle -> {
              try {
                at.getWorld()
                    .spawnParticle(
                        particle,
                        at.clone().add(0.5, 0.5, 0.5),
                        15,
                        0.5,
                        0.5,
                        0.5,
                        0.0,
                        new Particle.DustOptions(Color.RED, 1.0f));
              } catch (RuntimeException ignored) {
              }
            });
  }

  /** Pretty-prints an enum-ish name ("ENDER_CHEST" -> "Ender Chest") for chat lines. */
  private static String pretty(String name) {
    return UtilitySupport.titleCase(name);
  }

  /** Resolves the forgiving formats operators write: "BAT", "minecraft:bat", "ENDER_DRAGON". */
  @Nullable
  private static EntityType entityType(String name) {
    // Example: "minecraft:bat" becomes "BAT"; the prefix is removed after upper-casing so either
    // case matches.
    String normalized = name.toUpperCase(java.util.Locale.ROOT).replace("MINECRAFT:", "");
    try {
      return EntityType.valueOf(normalized);
    } catch (IllegalArgumentException ignored) {
      return null;
    }
  }

  /** The entity type a spawn egg hatches, via the {@code <TYPE>_SPAWN_EGG} naming. */
  @Nullable
  private static EntityType spawnEggType(@Nullable ItemStack item) {
    if (item == null || !item.getType().name().endsWith("_SPAWN_EGG")) return null;
    String name = item.getType().name();
    // Example: ZOMBIE_SPAWN_EGG strips its 10-character suffix to ZOMBIE.
    EntityType type = entityType(name.substring(0, name.length() - "_SPAWN_EGG".length()));
    // Some servers name the mooshroom entity MUSHROOM_COW.
    if (type == null && name.equals("MOOSHROOM_SPAWN_EGG")) type = entityType("MUSHROOM_COW");
    return type;
  }

  // ------------------------------------------------------------------
  // Blocks
  // ------------------------------------------------------------------

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onPlace(BlockPlaceEvent event) {
    Player player = event.getPlayer();
    if (!creative(player)) return;
    if (!can(player, "place")) {
      event.setCancelled(true);
      deny(player, "place that", event.getBlock().getLocation());
    } else if (settings.blockedBlocks().contains(event.getBlock().getType()) && !can(player, "blacklist")) {
      event.setCancelled(true);
      denyBlacklisted(
          player, pretty(event.getBlock().getType().name()), event.getBlock().getLocation());
    } else if (!can(player, "filled-containers") && filledContainer(event.getItemInHand())) {
      event.setCancelled(true);
      deny(player, "place containers that hold items", event.getBlock().getLocation());
    }
  }

  /** Stops creative players priming TNT when protect-tnt is on. */
  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onPrime(TNTPrimeEvent event) {
    Player player = primingPlayer(event.getPrimingEntity());
    if (player == null || !settings.protectTnt() || !creative(player) || can(player, "blacklist")) return;
    event.setCancelled(true);
    deny(player, "light TNT", event.getBlock().getLocation());
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onBucket(PlayerBucketEmptyEvent event) {
    Player player = event.getPlayer();
    if (creative(player)
        && settings.blockedItems().contains(event.getBucket())
        && !can(player, "blacklist")) {
      event.setCancelled(true);
      denyBlacklisted(
          player, pretty(event.getBucket().name()), event.getBlockClicked().getLocation());
    }
  }

  /** Refuses blacklisted commands, namespaced forms included. */
  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onCommand(PlayerCommandPreprocessEvent event) {
    Player player = event.getPlayer();
    if (!creative(player) || settings.blockedCommands().isEmpty() || can(player, "blacklist")) return;
    if (commandBlocked(settings.blockedCommands(), event.getMessage())) {
      event.setCancelled(true);
      String line = commandLine(event.getMessage());
      denyBlacklisted(player, "/" + (line.contains(" ") ? line.substring(0, line.indexOf(' ')) : line), null);
    }
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onBreak(BlockBreakEvent event) {
    Player player = event.getPlayer();
    if (!creative(player)) return;
    if (!can(player, "break")) {
      event.setCancelled(true);
      deny(player, "break that", event.getBlock().getLocation());
    } else if (settings.blockedBlocks().contains(event.getBlock().getType()) && !can(player, "blacklist")) {
      event.setCancelled(true);
      denyBlacklisted(
          player, pretty(event.getBlock().getType().name()), event.getBlock().getLocation());
    }
  }

  /**
   * Runs even on cancelled events, because air clicks arrive already cancelled and the item checks
   * must still apply.
   */
  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = false)
  public void onInteract(PlayerInteractEvent event) {
    Player player = event.getPlayer();
    if (!creative(player)) return;
    // Nothing to do when another plugin already denied both the block and the item use.
    if (event.useInteractedBlock() == Event.Result.DENY
        && event.useItemInHand() == Event.Result.DENY) return;

    Block block = event.getClickedBlock();
    ItemStack item = event.getItem();
    boolean right =
        event.getAction() == Action.RIGHT_CLICK_BLOCK || event.getAction() == Action.RIGHT_CLICK_AIR;

    // Spawn eggs are checked first so the denial names them.
    EntityType egg = spawnEggType(item);
    if (egg != null && right) {
      if (!can(player, "spawn")) {
        event.setCancelled(true);
        deny(player, "spawn that", block == null ? null : block.getLocation());
        return;
      }
      // Granting "spawn" does not grant a blacklisted mob.
      if (settings.blockedEntities().contains(egg) && !can(player, "blacklist")) {
        event.setCancelled(true);
        denyBlacklisted(player, pretty(egg.name()), block == null ? null : block.getLocation());
        return;
      }
    }

    // Blacklisted items (buckets are handled in onBucket). Checked before the interact guard so
    // the denial says what was blocked.
    if (right && item != null && settings.blockedItems().contains(item.getType())
        && !can(player, "blacklist")) {
      event.setCancelled(true);
      denyBlacklisted(player, pretty(item.getType().name()), block == null ? null : block.getLocation());
      return;
    }
    // Right-clicking a blacklisted block that is already in the world.
    if (block != null && settings.blockedBlocks().contains(block.getType()) && !can(player, "blacklist")
        && event.getAction() == Action.RIGHT_CLICK_BLOCK) {
      event.setCancelled(true);
      denyBlacklisted(player, pretty(block.getType().name()), block.getLocation());
      return;
    }

    if (can(player, "interact")) return;

    if (right && item != null && item.getType() == Material.FIREWORK_ROCKET) {
      event.setCancelled(true);
      deny(player, "use fireworks", null);
      return;
    }

    if (event.getAction() == Action.RIGHT_CLICK_BLOCK && block != null && interactable(block.getType())) {
      // Sneaking with an item in hand uses the item on the block instead of opening it.
      if (!player.isSneaking() || item == null || item.getType().isAir()) {
        event.setCancelled(true);
        deny(player, "interact with " + pretty(block.getType().name()), block.getLocation());
        return;
      }
    }
    if (event.getAction() == Action.PHYSICAL && block != null) {
      // Pressure plates, tripwires, farmland trampling: cancelled silently.
      event.setCancelled(true);
    }
  }

  /** Blocks that should never be activated by a bare hand in creative without permission. */
  static boolean interactable(Material material) {
    String name = material.name();
    // Families matched anywhere in the name.
    for (String part : List.of(
        "CHEST", "BARREL", "SHULKER_BOX", "DOOR", "FENCE_GATE",
        "BUTTON", "_BED", "ANVIL", "CANDLE_CAKE", "POTTED_", "CAULDRON", "COMMAND_BLOCK")) {
      // Substring matches cover every wood and colour variant, e.g. OAK_DOOR or RED_SHULKER_BOX;
      // "_BED" keeps BEDROCK out.
      if (name.contains(part)) return true;
    }
    return Set.of(
            "LEVER", "DISPENSER", "DROPPER", "HOPPER", "FURNACE", "BLAST_FURNACE",
            "SMOKER", "BREWING_STAND", "BEACON", "LOOM", "STONECUTTER",
            "GRINDSTONE", "CARTOGRAPHY_TABLE", "ENCHANTING_TABLE", "SMITHING_TABLE",
            "CRAFTING_TABLE",
            "CRAFTER", "REPEATER", "COMPARATOR", "DAYLIGHT_DETECTOR", "NOTE_BLOCK",
            "JUKEBOX", "STRUCTURE_BLOCK", "JIGSAW", "LECTERN", "BELL", "RESPAWN_ANCHOR",
            "LODESTONE", "CAKE", "FLOWER_POT", "DECORATED_POT", "CHISELED_BOOKSHELF",
            "COMPOSTER", "BEEHIVE", "BEE_NEST", "CAMPFIRE", "SOUL_CAMPFIRE",
            "VAULT", "TRIAL_SPAWNER", "SPAWNER", "DRAGON_EGG")
        .contains(name);
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onConsume(PlayerItemConsumeEvent event) {
    Player player = event.getPlayer();
    if (creative(player) && !can(player, "interact")) {
      event.setCancelled(true);
      deny(player, event.getItem().getType() == Material.POTION ? "drink that" : "eat that", null);
    }
  }

  // ------------------------------------------------------------------
  // Entities
  // ------------------------------------------------------------------

  /** Spawn eggs used on entities, and right-clicking item frames, mobs and vehicles. */
  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onEntityInteract(PlayerInteractEntityEvent event) {
    Player player = event.getPlayer();
    if (!creative(player)) return;

    ItemStack hand = player.getInventory().getItem(event.getHand());
    EntityType egg = spawnEggType(hand);
    if (egg != null
        && (!can(player, "spawn") || (settings.blockedEntities().contains(egg) && !can(player, "blacklist")))) {
      event.setCancelled(true);
      deny(player, "spawn that", event.getRightClicked().getLocation());
      return;
    }

    if (can(player, "interact")) return;

    Entity clicked = event.getRightClicked();
    // Vehicles are matched by type name to cover every variant.
    if (clicked instanceof ItemFrame
        || clicked instanceof LivingEntity
        || clicked.getType().name().contains("MINECART")
        || clicked.getType().name().contains("BOAT")
        || clicked.getType().name().contains("RAFT")) {
      event.setCancelled(true);
      deny(player, "interact with that " + pretty(clicked.getType().name()), clicked.getLocation());
    }
  }

  /**
   * Armour stands trigger the *at* event instead of the plain one; route it through the same
   * "interact" permission so it doesn't slip past {@link #onEntityInteract}.
   */
  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onEntityInteractAt(PlayerInteractAtEntityEvent event) {
    Player player = event.getPlayer();
    if (creative(player)
        && !can(player, "interact")
        && event.getRightClicked().getType() == EntityType.ARMOR_STAND) {
      event.setCancelled(true);
      deny(player, "interact with armor stands", event.getRightClicked().getLocation());
    }
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onEntityPlace(EntityPlaceEvent event) {
    Player player = event.getPlayer();
    if (player == null || !creative(player)) return;
    // Here the blacklist is checked before "place", unlike onPlace, so a blacklisted entity is
    // reported by name.
    if (settings.blockedEntities().contains(event.getEntityType()) && !can(player, "blacklist")) {
      event.setCancelled(true);
      denyBlacklisted(player, pretty(event.getEntityType().name()), event.getBlock().getLocation());
    } else if (!can(player, "place")) {
      event.setCancelled(true);
      deny(player, "place that", event.getBlock().getLocation());
    }
  }

  /** Paintings and item frames are entities, not blocks. */
  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onHangingPlace(HangingPlaceEvent event) {
    Player player = event.getPlayer();
    if (player == null || !creative(player)) return;
    if (settings.blockedEntities().contains(event.getEntity().getType()) && !can(player, "blacklist")) {
      event.setCancelled(true);
      denyBlacklisted(
          player, pretty(event.getEntity().getType().name()), event.getBlock().getLocation());
    } else if (!can(player, "place") || !can(player, "interact")) {
      event.setCancelled(true);
      deny(player, "place that", event.getBlock().getLocation());
    }
  }

  /** Breaking a hanging entity needs both "break" and "interact". */
  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onHangingBreak(HangingBreakByEntityEvent event) {
    if (!(event.getRemover() instanceof Player player)) return;
    if (creative(player) && (!can(player, "interact") || !can(player, "break"))) {
      event.setCancelled(true);
      deny(player, "break that", event.getEntity().getLocation());
    }
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onShootBow(EntityShootBowEvent event) {
    if (event.getEntity() instanceof Player player) {
      if (creative(player) && !can(player, "interact")) {
        event.setCancelled(true);
        deny(player, "shoot that", null);
      }
    }
  }

  /** Thrown eggs, snowballs, ender pearls, etc. in creative without permission. */
  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onProjectile(ProjectileLaunchEvent event) {
    if (event.getEntity().getShooter() instanceof Player player) {
      if (creative(player) && !can(player, "interact")) {
        event.setCancelled(true);
        // Name the actual projectile so eggs, snowballs and pearls read distinctly.
        deny(player, "throw " + pretty(event.getEntity().getType().name()) + "s", null);
      }
    }
  }

  /** Casting a fishing rod counts as "interact". */
  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onFish(PlayerFishEvent event) {
    Player player = event.getPlayer();
    if (creative(player)
        && !can(player, "interact")
        && event.getState() == PlayerFishEvent.State.FISHING) {
      event.setCancelled(true);
      deny(player, "use fishing rods", null);
    }
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onDamage(EntityDamageByEntityEvent event) {
    if (event.getDamager() instanceof Player player) {
      if (creative(player) && !can(player, "interact")) {
        event.setCancelled(true);
        deny(player, "hurt that " + pretty(event.getEntity().getType().name()), event.getEntity().getLocation());
      }
    }
  }

  /**
   * Items taken from the creative menu. With {@code use}, creative armour stays in place,
   * blacklisted, enchanted and effect-carrying items can be refused, and the rest may be
   * sanitised and tagged. Without {@code use}, nothing can be taken.
   */
  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onCreativeMenu(InventoryCreativeEvent event) {
    if (!(event.getWhoClicked() instanceof Player player) || !creative(player)) return;
    ItemStack taken = event.getCursor();

    if (can(player, "use")) {
      boolean armorSlot = event.getSlotType() == InventoryType.SlotType.ARMOR;
      // Refused when a creative piece would leave an armour slot without another creative piece
      // replacing it, or when one appears outside the armour slots.
      if ((armorSlot && CreativeItems.creativeArmor(event.getCurrentItem(), armorKey)
              && !CreativeItems.creativeArmor(taken, armorKey))
          || (!armorSlot && CreativeItems.creativeArmor(taken, armorKey))) {
        // Creative armour can neither be taken off nor moved out of the armour slots.
        refuse(event, player);
        deny(player, "take off the creative armour", null);
        return;
      }
      if (taken == null || taken.getType().isAir()) return;
      // Having "use" does not bypass the blacklist.
      if (settings.blockedItems().contains(taken.getType()) && !can(player, "blacklist")) {
        refuse(event, player);
        denyBlacklisted(player, pretty(taken.getType().name()), null);
        return;
      }

      boolean anyItem = can(player, "any-item");
      if (!anyItem && items.refuseEnchanted() && CreativeItems.enchanted(taken)) {
        refuse(event, player);
        deny(player, "take enchanted items from the creative menu", null);
        return;
      }
      if (!anyItem && items.refusePotions() && CreativeItems.hasEffects(taken)) {
        refuse(event, player);
        deny(player, "take potions with effects from the creative menu", null);
        return;
      }

      ItemStack result = taken;
      if (!anyItem && items.sanitize()) {
        result = CreativeItems.sanitize(result, java.util.Set.of(creativeItemKey, armorKey));
      }
      // Tag after sanitising, so the tag lands on the final copy.
      if (items.loreEnabled() && !can(player, "untagged")
          && !CreativeItems.tagged(result, creativeItemKey)
          && !CreativeItems.creativeArmor(result, armorKey)) {
        result = CreativeItems.tag(result, player, items.loreLines(), creativeItemKey);
      }
      // The cursor is written only when sanitising or tagging produced a new stack.
      if (result != taken) event.setCursor(result);
      return;
    }

    // Without "use" the menu hands out nothing.
    ItemStack placed = event.getCursor();
    if (placed != null && !placed.getType().isAir()) {
      event.setCancelled(true);
      // Clear the cursor afterwards and resync so the client doesn't keep showing the item.
      plugin.getScheduler().runOnServer(() -> {
        if (player.isOnline()) { player.setItemOnCursor(null); player.updateInventory(); }
      });
      deny(player, "take items from the creative menu", null);
    }
  }

  /** Denies a menu take by clearing the cursor AND resyncing the client. */
  private void refuse(InventoryCreativeEvent event, Player player) {
    event.setCancelled(true);
    plugin.getScheduler().runOnServer(() -> {
      if (player.isOnline()) {
        player.setItemOnCursor(null);
        player.updateInventory();
      }
    });
  }

  /** Clicking armour slots in creative needs "interact". */
  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onArmorClick(InventoryClickEvent event) {
    // Creative menu clicks are handled in onCreativeMenu.
    if (event instanceof InventoryCreativeEvent) return;
    if (!(event.getWhoClicked() instanceof Player player) || !creative(player)) return;
    // Creative menu clicks are excluded above, so this check covers only ordinary inventory views.
    if (!can(player, "interact") && event.getSlotType() == InventoryType.SlotType.ARMOR) {
      event.setCancelled(true);
      deny(player, "equip armor", null);
    }
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onDrop(PlayerDropItemEvent event) {
    Player player = event.getPlayer();
    if (creative(player) && !can(player, "drop")) {
      event.setCancelled(true);
      deny(player, "drop that", null);
    }
  }

  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onPickup(EntityPickupItemEvent event) {
    if (event.getEntity() instanceof Player player) {
      if (creative(player) && !can(player, "pickup")) {
        event.setCancelled(true);
        deny(
            player, "pick that up", event.getItem().getLocation());
      }
    }
  }

  /** Cancels opening any guarded storage/utility container type in creative without permission. */
  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onOpen(InventoryOpenEvent event) {
    if (!(event.getPlayer() instanceof Player player)) return;
    if (creative(player) && !can(player, "container")) {
      // Types are compared by name, so names missing from the running server's InventoryType just
      // never match.
      if (CONTAINER_TYPES.contains(event.getInventory().getType().name())) {
        event.setCancelled(true);
        Location at =
            event.getInventory().getLocation();
        deny(player, "use this container", at);
      }
    }
  }

  /**
   * Second check on clicks inside an open guarded container; the player's own inventory stays
   * usable.
   */
  @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
  public void onContainerClick(InventoryClickEvent event) {
    // Creative menu clicks are handled in onCreativeMenu.
    if (event instanceof InventoryCreativeEvent) return;
    if (!(event.getWhoClicked() instanceof Player player)) return;
    if (creative(player) && !can(player, "container")) {
      if (event.getClickedInventory() != null
          && event.getClickedInventory() != player.getInventory()
          && CONTAINER_TYPES.contains(event.getClickedInventory().getType().name())) {
        event.setCancelled(true);
        deny(player, "use this container", null);
      }
    }
  }

}
