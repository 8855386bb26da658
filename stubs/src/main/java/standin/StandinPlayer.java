// Stand-in host (standin.StandinPlayer): a player held in memory (inventories, health, food, game mode, flight, permissions, visibility); what it receives is printed "[NAME] text".
package standin;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.WeatherType;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;
import org.bukkit.profile.PlayerProfile;

public class StandinPlayer extends StandinLivingEntity implements Player {
    private static final AtomicInteger NEXT_PORT = new AtomicInteger(50000);

    private final StandinServer server;
    private final String name;
    private final StandinPermissible permissions;
    private final StandinPlayerInventory inventory;
    private final Inventory enderChest;
    private final Spigot spigot = new SpigotSide();
    private final long firstPlayed;
    private boolean playedBefore;
    private final long sessionStart = System.currentTimeMillis();

    private String displayName;
    private String playerListName;
    private InetSocketAddress address;
    private int ping;
    private boolean online = true;
    private InventoryView openView;
    private ItemStack cursor;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean allowFlight;
    private boolean flying;
    private float flySpeed = 0.1F;
    private float walkSpeed = 0.2F;
    private boolean sneaking;
    private int foodLevel = 20;
    private float saturation = 5.0F;
    private int level;
    private float exp;
    private int totalExperience;
    private Location compassTarget;
    private Location respawnLocation;
    private Long playerTime;
    private boolean playerTimeRelative = true;
    private WeatherType playerWeather;
    private boolean sleepingIgnored;
    private String resourcePack;
    private UUID resourcePackId;
    private final Map<Statistic, Integer> statistics = new EnumMap<>(Statistic.class);
    private final Map<Material, Integer> cooldowns = new EnumMap<>(Material.class);
    private final Set<UUID> hidden = new LinkedHashSet<>();
    private final Set<String> channels = new LinkedHashSet<>();
    private final List<String> pluginMessages = new ArrayList<>();

    /** A player named {@code name} with the offline-mode UUID, at the first world's spawn. */
    public StandinPlayer(StandinServer server, String name) {
        this(server, name, StandinServer.offlineId(name), firstSpawn(server));
    }

    public StandinPlayer(StandinServer server, String name, UUID id, Location location) {
        super(EntityType.PLAYER, id, location);
        this.server = server;
        this.name = name;
        this.displayName = name;
        this.playerListName = name;
        this.permissions = new StandinPermissible(server.getPluginManager(), server.isOp(id));
        this.inventory = new StandinPlayerInventory(this);
        this.enderChest = new StandinInventory(this, InventoryType.ENDER_CHEST, "Ender Chest");
        this.firstPlayed = System.currentTimeMillis();
        // Created before the server records the login, so a name it already knows has played before.
        this.playedBefore = server.knownName(id) != null;
        this.address = new InetSocketAddress(InetAddress.getLoopbackAddress(), NEXT_PORT.getAndIncrement());
        // A player who played on an earlier run gets back the data the server saved for them.
        try {
            server.playerData().load(this);
        } catch (java.io.IOException e) {
            server.getLogger().warning("Could not read the player file of " + name + ": " + e.getMessage());
        }
    }

    private static Location firstSpawn(StandinServer server) {
        List<World> worlds = server.getWorlds();
        return worlds.isEmpty() ? null : worlds.get(0).getSpawnLocation();
    }

    @Override
    protected EntityEquipment createEquipment() {
        return new StandinEntityEquipment(inventory);
    }

    // ---- identity ----

    @Override
    public String getName() {
        return name;
    }

    @Override
    public StandinServer getServer() {
        return server;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name == null ? this.name : name;
    }

    @Override
    public void setPlayerListName(String name) {
        this.playerListName = name == null ? this.name : name;
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    /** The address the host says this player connects from. */
    public void setAddress(InetSocketAddress address) {
        this.address = address;
    }

    @Override
    public int getPing() {
        return ping;
    }

    public void setPing(int ping) {
        this.ping = ping;
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        return new StandinPlayerProfile(getUniqueId(), name);
    }

    // ---- OfflinePlayer ----

    @Override
    public boolean isOnline() {
        return online && server.getPlayer(getUniqueId()) == this;
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    public long getFirstPlayed() {
        return firstPlayed;
    }

    @Override
    public boolean isWhitelisted() {
        // Always false in this stub, whereas the server reports whether the player is on its
        // whitelist.
        return false;
    }

    /**
     * The host's "quit NAME" (and a kick): PlayerQuitEvent, then the server forgets the player.
     * The quit message the listeners leave is printed to the console.
     */
    public void disconnect(String quitMessage) {
        if (!online) return;
        closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(this, quitMessage);
        server.getPluginManager().callEvent(event);
        online = false;
        leaveVehicle();
        server.removePlayer(this);
        // The server saves a player's file when they leave.
        saveData();
        String message = event.getQuitMessage();
        if (message != null && !message.isEmpty()) {
            for (Player other : server.getOnlinePlayers()) other.sendMessage(message);
            server.getConsoleSender().sendMessage(message);
        }
    }

    /** The host may reuse this object when the same player joins again (inventories and PDC kept). */
    public void reconnect() {
        online = true;
        playedBefore = true;
    }

    @Override
    public void kickPlayer(String message) {
        deliver("[disconnected] " + (message == null ? "" : message));
        disconnect("\u00A7e" + name + " left the game");
    }

    // ---- permissions ----

    @Override
    public boolean isOp() {
        return permissions.isOp();
    }

    @Override
    public void setOp(boolean value) {
        permissions.setOp(value);
        server.setOp(getUniqueId(), value);
    }

    @Override
    public boolean isPermissionSet(String name) {
        return permissions.isPermissionSet(name);
    }

    @Override
    public boolean hasPermission(String name) {
        return permissions.hasPermission(name);
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return permissions.getEffectivePermissions();
    }

    /** The host's "perm NAME node [false]". */
    public void setPermission(String node, boolean value) {
        permissions.setPermission(node, value);
    }

    public void unsetPermission(String node) {
        permissions.unsetPermission(node);
    }

    // ---- what the player receives ----

    /** Prints "[NAME] text" and records it under the player's name (see StandinServer.received). */
    public void deliver(String text) {
        server.deliver(name, text == null ? "" : text);
    }

    /** Everything this player has received so far, colour codes stripped. */
    public List<String> received() {
        return server.received(name);
    }

    @Override
    public void sendMessage(String message) {
        if (message != null) deliver(message);
    }

    @Override
    public void sendMessage(Component message) {
        deliver(plain(message));
    }

    @Override
    public void sendActionBar(Component message) {
        String text = plain(message);
        if (!text.isEmpty()) deliver("[actionbar] " + text);
    }

    private static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Override
    public Spigot spigot() {
        return spigot;
    }

    private final class SpigotSide extends Spigot {
        @Override
        public void sendMessage(BaseComponent... components) {
            sendMessage(ChatMessageType.CHAT, components);
        }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            StringBuilder text = new StringBuilder();
            for (BaseComponent component : components) {
                if (component != null) text.append(component.toPlainText());
            }
            if (position == ChatMessageType.ACTION_BAR) {
                if (text.length() > 0) deliver("[actionbar] " + text);
            } else {
                deliver(text.toString());
            }
        }
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        deliver("[title] " + (title == null ? "" : title)
                + (subtitle == null || subtitle.isEmpty() ? "" : " / " + subtitle));
    }

    @Override
    public void resetTitle() {
        deliver("[title reset]");
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        playSound(location, sound.getKey().toString(), volume, pitch);
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        deliver(String.format(Locale.ROOT, "[sound] %s %.2f %.2f", sound, volume, pitch));
    }

    @Override
    public void setResourcePack(String url, byte[] hash, String prompt, boolean force) {
        // A null URL, or a hash that is not 20 bytes long, is accepted here, whereas the server's
        // player throws IllegalArgumentException for either.
        this.resourcePack = url;
        this.resourcePackId = null;
        deliver("[resource pack] " + url + (force ? " (required)" : ""));
    }

    @Override
    public void addResourcePack(UUID id, String url, byte[] hash, String prompt, boolean force) {
        this.resourcePack = url;
        this.resourcePackId = id;
        deliver("[resource pack] " + url + (force ? " (required)" : ""));
    }

    public String resourcePack() {
        return resourcePack;
    }

    /** The id of the pack last added by id, or null when the last pack came by setResourcePack. */
    public UUID resourcePackId() {
        return resourcePackId;
    }

    @Override
    public Set<String> getListeningPluginChannels() {
        return Collections.unmodifiableSet(channels);
    }

    /** A channel the client has registered (the host's part of the handshake). */
    public void listen(String channel) {
        channels.add(channel);
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        synchronized (pluginMessages) {
            // Only a summary is recorded here, and nothing is checked. The server throws when the
            // source plugin has not registered the outgoing channel or the message is too large,
            // and it sends only on channels the client listens to.
            pluginMessages.add(channel + " (" + (message == null ? 0 : message.length) + " bytes)");
        }
    }

    /** Blocks and sign text shown to this client only, by block position; the world keeps its own. */
    private final Map<Location, BlockData> sentBlocks = new java.util.concurrent.ConcurrentHashMap<>();
    private final Map<Location, List<Component>> sentSigns = new java.util.concurrent.ConcurrentHashMap<>();

    @Override
    public void sendBlockChange(Location loc, BlockData block) {
        Location at = loc.getBlock().getLocation();
        sentBlocks.put(at, block);
        sentSigns.remove(at);
    }

    @Override
    public void sendSignChange(Location loc, List<? extends Component> lines) {
        sentSigns.put(loc.getBlock().getLocation(), List.copyOf(lines));
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    // ---- visibility ----

    @Override
    public boolean canSee(Player player) {
        return player != null && !hidden.contains(player.getUniqueId());
    }

    @Override
    public void hidePlayer(Plugin plugin, Player player) {
        if (player != null && player != this) hidden.add(player.getUniqueId());
    }

    @Override
    public void showPlayer(Plugin plugin, Player player) {
        if (player != null) hidden.remove(player.getUniqueId());
    }

    // ---- place ----

    /** Fires PlayerTeleportEvent; a cancelled event keeps the player where it is. */
    @Override
    public boolean teleport(Location destination, PlayerTeleportEvent.TeleportCause cause) {
        if (destination == null || isDead() || !passengers().isEmpty()) return false;
        Location from = getLocation();
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, from, destination.clone(), cause);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) return false;
        leaveVehicle();
        setLocation(event.getTo());
        World before = from == null ? null : from.getWorld();
        if (before != null && !before.equals(event.getTo().getWorld())) {
            // As the server does: a survival or adventure player arrives in another world without flight.
            if (gameMode == GameMode.SURVIVAL || gameMode == GameMode.ADVENTURE) setAllowFlight(false);
            server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this));
        }
        return true;
    }

    @Override
    public void setCompassTarget(Location location) {
        this.compassTarget = location == null ? null : location.clone();
    }

    @Override
    public void setRespawnLocation(Location location, boolean force) {
        this.respawnLocation = location == null ? null : location.clone();
    }

    @Override
    public Location getRespawnLocation() {
        return respawnLocation == null ? null : respawnLocation.clone();
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    // ---- game mode and flight ----

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    /** Fires PlayerGameModeChangeEvent; creative and spectator allow flight, the others take it away. */
    @Override
    public void setGameMode(GameMode mode) {
        if (mode == null || mode == gameMode) return;
        PlayerGameModeChangeEvent event = new PlayerGameModeChangeEvent(this, mode);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        gameMode = mode;
        boolean flies = mode == GameMode.CREATIVE || mode == GameMode.SPECTATOR;
        allowFlight = flies;
        flying = mode == GameMode.SPECTATOR || flies && flying;
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public void setAllowFlight(boolean flight) {
        if (!flight) flying = false;
        this.allowFlight = flight;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        this.flying = value;
    }

    public float flySpeed() {
        return flySpeed;
    }

    @Override
    public void setFlySpeed(float value) {
        checkSpeed(value);
        this.flySpeed = value;
    }

    @Override
    public float getWalkSpeed() {
        return walkSpeed;
    }

    @Override
    public void setWalkSpeed(float value) {
        checkSpeed(value);
        this.walkSpeed = value;
    }

    private static void checkSpeed(float value) {
        if (value < -1.0F || value > 1.0F) throw new IllegalArgumentException(value + " is too high/low (must be -1 to 1)");
    }

    // ---- food and experience ----

    @Override
    public int getFoodLevel() {
        return foodLevel;
    }

    @Override
    public void setFoodLevel(int value) {
        this.foodLevel = value;
    }

    public float saturation() {
        return saturation;
    }

    @Override
    public void setSaturation(float value) {
        this.saturation = value;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public float getExp() {
        return exp;
    }

    @Override
    public void setExp(float exp) {
        // Any value is stored here, while the server rejects progress outside 0.0 to 1.0 with
        // IllegalArgumentException.
        this.exp = exp;
    }

    @Override
    public void setTotalExperience(int exp) {
        this.totalExperience = exp;
    }

    // ---- death ----

    /** PlayerDeathEvent (its message to everyone), then an immediate respawn as a client would click it. */
    @Override
    protected void die() {
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack item : inventory.getContents()) {
            if (item != null && !item.getType().isAir()) drops.add(item);
        }
        PlayerDeathEvent death = new PlayerDeathEvent(this, drops, name + " died");
        setRemoved(true);
        server.getPluginManager().callEvent(death);
        String message = death.getDeathMessage();
        if (message != null && !message.isEmpty()) {
            for (Player other : server.getOnlinePlayers()) other.sendMessage(message);
            server.getConsoleSender().sendMessage(message);
        }
        inventory.clear();
        World world = getWorld();
        if (world != null) {
            for (ItemStack drop : death.getDrops()) world.dropItemNaturally(getLocation(), drop);
        }
        Location at = respawnLocation != null ? respawnLocation : firstSpawn(server);
        PlayerRespawnEvent respawn = new PlayerRespawnEvent(this, at, respawnLocation != null, false,
                PlayerRespawnEvent.RespawnReason.DEATH);
        server.getPluginManager().callEvent(respawn);
        setRemoved(false);
        setHealth(maxHealth());
        foodLevel = 20;
        saturation = 5.0F;
        if (respawn.getRespawnLocation() != null) setLocation(respawn.getRespawnLocation());
    }

    // ---- inventories ----

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Inventory getEnderChest() {
        return enderChest;
    }

    /** The open menu, or the player's own inventory view (crafting grid on top) when none is open. */
    @Override
    public InventoryView getOpenInventory() {
        if (openView == null) {
            openView = new StandinInventoryView(new StandinInventory(this, InventoryType.CRAFTING, "Crafting"),
                    inventory, this);
        }
        return openView;
    }

    /** Whether a menu (anything but the player's own inventory) is open. */
    public boolean hasMenuOpen() {
        return openView != null && openView.getType() != InventoryType.CRAFTING;
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        if (top == null) return null;
        InventoryView view = new StandinInventoryView(top, inventory, this);
        openInventory(view);
        return openView == view ? view : null;
    }

    /**
     * Opens a view made elsewhere (a workstation menu); only a view of this player is shown.
     * As on the server, the menu open before is closed first, and InventoryOpenEvent may refuse it.
     */
    @Override
    public void openInventory(InventoryView view) {
        if (view == null || view.getPlayer() != this) return;
        closeInventory();
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        openView = view;
        deliver("[menu] " + view.getTitle() + " (" + view.getType() + ", " + view.getTopInventory().getSize() + " slots)");
    }

    @Override
    public InventoryView openWorkbench(Location location, boolean force) {
        // Location and force are ignored here. When force is false, the server returns null unless
        // the block at the location (the player's own when the location is null) is a crafting
        // table.
        return openInventory(new StandinInventory(null, InventoryType.WORKBENCH, "Crafting"));
    }

    /** Closing a menu fires InventoryCloseEvent; the item on the cursor goes back to the inventory. */
    @Override
    public void closeInventory() {
        if (!hasMenuOpen()) return;
        InventoryView closing = openView;
        openView = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        if (cursor != null && !cursor.getType().isAir()) {
            for (ItemStack left : inventory.addItem(cursor).values()) {
                World world = getWorld();
                if (world != null) world.dropItemNaturally(getLocation(), left);
            }
            cursor = null;
        }
    }

    @Override
    public ItemStack getItemOnCursor() {
        return cursor == null ? new ItemStack(Material.AIR) : cursor;
    }

    @Override
    public void setItemOnCursor(ItemStack item) {
        this.cursor = item == null ? null : item.clone();
    }

    @Override
    public void setCooldown(Material material, int ticks) {
        if (ticks <= 0) cooldowns.remove(material);
        else cooldowns.put(material, ticks);
    }

    public int cooldown(Material material) {
        return cooldowns.getOrDefault(material, 0);
    }

    @Override
    public void updateInventory() {
        // Nothing to resend: the stand-in has no client.
    }

    @Override
    public void updateCommands() {
        // Nothing to resend: the stand-in has no client.
    }

    @Override
    public void saveData() {
        try {
            server.playerData().save(this, StandinServer.DATA_VERSION);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Fires BlockBreakEvent as the player; an uncancelled break drops the block as the held tool would. */
    @Override
    public boolean breakBlock(Block block) {
        if (block == null || block.getType().isAir()) return false;
        BlockBreakEvent event = new BlockBreakEvent(block, this);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        if (!event.isDropItems()) {
            block.setType(org.bukkit.Material.AIR);
            return true;
        }
        return block.breakNaturally(inventory.getItemInMainHand());
    }

    // ---- time, weather, statistics ----

    @Override
    public void setPlayerTime(long time, boolean relative) {
        this.playerTime = time;
        this.playerTimeRelative = relative;
    }

    @Override
    public long getPlayerTime() {
        long worldTime = getWorld() == null ? 0L : getWorld().getFullTime();
        if (playerTime == null) return worldTime;
        return playerTimeRelative ? worldTime + playerTime : playerTime;
    }

    @Override
    public long getPlayerTimeOffset() {
        return playerTime == null ? 0L : playerTime;
    }

    @Override
    public boolean isPlayerTimeRelative() {
        return playerTimeRelative;
    }

    @Override
    public void resetPlayerTime() {
        playerTime = null;
        playerTimeRelative = true;
    }

    @Override
    public void setPlayerWeather(WeatherType type) {
        this.playerWeather = type;
    }

    @Override
    public WeatherType getPlayerWeather() {
        return playerWeather;
    }

    @Override
    public void resetPlayerWeather() {
        playerWeather = null;
    }

    @Override
    public void setSleepingIgnored(boolean isSleeping) {
        this.sleepingIgnored = isSleeping;
    }

    /** PLAY_ONE_MINUTE (ticks played) also counts this session's time at 20 ticks a second. */
    @Override
    public int getStatistic(Statistic statistic) {
        // Any statistic is read here without a check, whereas the server throws
        // IllegalArgumentException for a block, item or entity statistic asked for without its
        // extra argument.
        int stored = statistics.getOrDefault(statistic, 0);
        if (statistic == Statistic.PLAY_ONE_MINUTE) {
            long ticks = (System.currentTimeMillis() - sessionStart) / 50L;
            return (int) Math.min(Integer.MAX_VALUE, stored + ticks);
        }
        return stored;
    }

    @Override
    public void setStatistic(Statistic statistic, int newValue) {
        // As in getStatistic, a statistic that needs a block, item or entity is accepted here,
        // where the server throws IllegalArgumentException.
        if (newValue < 0) throw new IllegalArgumentException("Value must be greater than or equal to 0");
        statistics.put(statistic, newValue);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Player player && getUniqueId().equals(player.getUniqueId());
    }

    @Override
    public int hashCode() {
        return getUniqueId().hashCode();
    }

    @Override
    public String toString() {
        return "StandinPlayer{name=" + name + "}";
    }
}
