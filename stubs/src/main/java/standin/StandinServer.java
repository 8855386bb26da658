// Stand-in server part: the running server (implements org.bukkit.Server); holds players, worlds, recipes and the server's managers, prints and records what everyone receives.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Keyed;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.UnsafeValues;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.profile.PlayerProfile;

public final class StandinServer implements Server {

    /** Recipient name of what the console receives. */
    public static final String CONSOLE = "console";

    public static final String MINECRAFT_VERSION = "1.21.4";
    public static final int DATA_VERSION = 4189;

    private final Path folder;
    private final StandinPlayerData playerData;
    private final Logger logger;
    private final StandinPluginManager pluginManager;
    private final StandinScheduler scheduler;
    private final StandinCommandMap commandMap;
    private final StandinServicesManager servicesManager = new StandinServicesManager();
    private final StandinMessenger messenger = new StandinMessenger();
    private final StandinConsole console;
    private final Server.Spigot spigot = new Server.Spigot();
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<UUID, StandinPlayer> departed = new LinkedHashMap<>();
    private final Map<UUID, String> knownNames = new LinkedHashMap<>();
    private final Set<UUID> ops = new LinkedHashSet<>();
    private final Map<UUID, Long> firstPlayed = new LinkedHashMap<>();
    private final List<World> worlds = new ArrayList<>();
    private final List<Recipe> recipes = new ArrayList<>(StandinRecipes.vanilla());
    private final ItemFactory itemFactory = new StandinItemFactory();
    private final LinkedBlockingQueue<Runnable> mainQueue = new LinkedBlockingQueue<>();
    private final List<String> transcript = new ArrayList<>();
    private final Map<String, List<String>> received = new LinkedHashMap<>();
    private volatile Thread mainThread;
    private volatile Consumer<String> printer = System.out::println;
    private volatile Runnable shutdownHook = () -> { };
    private ClassLoader pluginParentLoader = StandinServer.class.getClassLoader();

    public StandinServer(Path folder) {
        this.folder = folder;
        this.playerData = new StandinPlayerData(folder);
        this.logger = Logger.getLogger("Standin-" + System.identityHashCode(this));
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                log(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        this.pluginManager = new StandinPluginManager(this);
        this.scheduler = new StandinScheduler(this);
        this.commandMap = new StandinCommandMap(this);
        this.console = new StandinConsole(this);
        loadState();
    }

    // ---------------------------------------------------------------- output

    /** Prints "[recipient] text" with colour codes stripped and records it for the recipient. */
    public void deliver(String recipient, String text) {
        for (String line : ChatColor.stripColor(text).split("\n", -1)) {
            print("[" + recipient + "] " + line);
            synchronized (received) {
                received.computeIfAbsent(recipient.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(line);
            }
        }
    }

    private void log(LogRecord record) {
        String message = record.getMessage();
        if (record.getParameters() != null && message != null && message.contains("{")) {
            message = java.text.MessageFormat.format(message, record.getParameters());
        }
        String level = record.getLevel().getName();
        deliver("log " + level, message == null ? "" : message);
        Throwable thrown = record.getThrown();
        while (thrown != null) {
            deliver("log " + level, thrown.toString());
            StackTraceElement[] trace = thrown.getStackTrace();
            for (int i = 0; i < Math.min(trace.length, 12); i++) {
                deliver("log " + level, "    at " + trace[i]);
            }
            thrown = thrown.getCause();
            if (thrown != null) {
                deliver("log " + level, "Caused by:");
            }
        }
    }

    private void print(String line) {
        synchronized (transcript) {
            transcript.add(line);
        }
        printer.accept(line);
    }

    /** Every line printed so far, in order. */
    public List<String> transcript() {
        synchronized (transcript) {
            return List.copyOf(transcript);
        }
    }

    /** What a recipient ("console", "log INFO", a player's name) has received so far, colour codes stripped. */
    public List<String> received(String recipient) {
        synchronized (received) {
            List<String> lines = received.get(recipient.toLowerCase(Locale.ROOT));
            return lines == null ? List.of() : List.copyOf(lines);
        }
    }

    /** A logger that prefixes "[Name] ", as the server's plug-in loggers do. */
    Logger pluginLogger(String name) {
        Logger pluginLog = new Logger(name + "-" + System.identityHashCode(this), null) {
            @Override
            public void log(LogRecord record) {
                record.setMessage("[" + name + "] " + record.getMessage());
                super.log(record);
            }
        };
        pluginLog.setParent(logger);
        pluginLog.setLevel(Level.INFO);
        return pluginLog;
    }

    // ---------------------------------------------------------------- main thread

    /** Marks the calling thread as the server's main thread (the host's loop). */
    void bindMainThread(Thread thread) {
        this.mainThread = thread;
    }

    /** The scheduler's part of one tick of the main loop. */
    void tick() {
        scheduler.tick();
        // Time and weather of each world move on with the server's ticks.
        for (World world : getWorlds()) {
            if (world instanceof StandinWorld standin) standin.tick();
        }
    }

    /** Runs work queued for the main thread as it arrives, until the deadline (System.nanoTime). */
    void runQueuedUntil(long deadline) {
        while (true) {
            long wait = deadline - System.nanoTime();
            Runnable job;
            try {
                job = wait > 0 ? mainQueue.poll(wait, java.util.concurrent.TimeUnit.NANOSECONDS) : mainQueue.poll();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            if (job == null) {
                return;
            }
            job.run();
        }
    }

    /** Runs work on the main thread and waits for it; runs at once when already there. */
    public <T> T callOnMain(Callable<T> work) {
        Thread main = mainThread;
        if (isPrimaryThread() || main == null || !main.isAlive()) {
            try {
                return work.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Runnable job = () -> {
            try {
                result.complete(work.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        };
        mainQueue.add(job);
        try {
            while (true) {
                try {
                    return result.get(100, java.util.concurrent.TimeUnit.MILLISECONDS);
                } catch (java.util.concurrent.TimeoutException stillWaiting) {
                    // The main thread ended (the server stopped) before taking the job: run it here.
                    if (!main.isAlive() && mainQueue.remove(job)) {
                        job.run();
                    }
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(e.getCause());
        }
    }

    public void runOnMain(Runnable work) {
        callOnMain(() -> {
            work.run();
            return null;
        });
    }

    void setShutdownHook(Runnable hook) {
        this.shutdownHook = hook;
    }

    // ---------------------------------------------------------------- state kept in the server folder

    public Path folder() {
        return folder;
    }

    Path pluginsFolder() {
        return folder.resolve("plugins");
    }

    ClassLoader pluginParentLoader() {
        return pluginParentLoader;
    }

    /** Operators and the names of players seen before, as the server keeps them across restarts. */
    private void loadState() {
        File file = folder.resolve("standin-players.yml").toFile();
        if (!file.exists()) {
            return;
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        var names = yaml.getConfigurationSection("names");
        if (names != null) {
            for (String key : names.getKeys(false)) {
                knownNames.put(UUID.fromString(key), names.getString(key));
            }
        }
        var first = yaml.getConfigurationSection("first-played");
        if (first != null) {
            for (String key : first.getKeys(false)) {
                firstPlayed.put(UUID.fromString(key), first.getLong(key));
            }
        }
        for (String op : yaml.getStringList("ops")) {
            ops.add(UUID.fromString(op));
        }
    }

    private synchronized void saveState() {
        YamlConfiguration yaml = new YamlConfiguration();
        synchronized (knownNames) {
            for (Map.Entry<UUID, String> entry : knownNames.entrySet()) {
                yaml.set("names." + entry.getKey(), entry.getValue());
            }
            for (Map.Entry<UUID, Long> entry : firstPlayed.entrySet()) {
                yaml.set("first-played." + entry.getKey(), entry.getValue());
            }
        }
        yaml.set("ops", ops.stream().map(UUID::toString).toList());
        try {
            Files.createDirectories(folder);
            Files.writeString(folder.resolve("standin-players.yml"), yaml.saveToString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not save standin-players.yml", e);
        }
    }

    /** The UUID an offline-mode server gives a name. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    String knownName(UUID id) {
        synchronized (knownNames) {
            return knownNames.get(id);
        }
    }

    /** When the player first joined (milliseconds since the epoch), 0 when never. */
    public long firstPlayed(UUID id) {
        synchronized (knownNames) {
            return firstPlayed.getOrDefault(id, 0L);
        }
    }

    public boolean isOp(UUID id) {
        synchronized (ops) {
            return ops.contains(id);
        }
    }

    /** Records an operator (the host's "op NAME"); an online player's own flag is set by the caller. */
    public void setOp(UUID id, boolean op) {
        synchronized (ops) {
            if (op) {
                ops.add(id);
            } else {
                ops.remove(id);
            }
        }
        saveState();
    }

    // ---------------------------------------------------------------- players

    /** Adds a player who has logged in (the host does this before PlayerJoinEvent). */
    public void addPlayer(Player player) {
        synchronized (online) {
            online.put(player.getUniqueId(), player);
        }
        synchronized (knownNames) {
            knownNames.put(player.getUniqueId(), player.getName());
            firstPlayed.putIfAbsent(player.getUniqueId(), System.currentTimeMillis());
        }
        saveState();
    }

    /** Removes a player who has left (after PlayerQuitEvent); the object is kept for the player's return. */
    public void removePlayer(Player player) {
        synchronized (online) {
            if (online.remove(player.getUniqueId(), player) && player instanceof StandinPlayer standin) {
                departed.put(player.getUniqueId(), standin);
            }
        }
    }

    /** The player object of someone who left earlier in this run, taken back for their return; null if none. */
    StandinPlayer returning(UUID id) {
        synchronized (online) {
            return departed.remove(id);
        }
    }

    private List<Player> onlineList() {
        synchronized (online) {
            return new ArrayList<>(online.values());
        }
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(onlineList());
    }

    /** The online player whose name is this one, or else the only one whose name starts with it (ignoring case). */
    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        String lower = name.toLowerCase(Locale.ROOT);
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (Player player : onlineList()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(lower)) {
                int curDelta = Math.abs(player.getName().length() - lower.length());
                if (curDelta < delta) {
                    found = player;
                    delta = curDelta;
                }
                if (curDelta == 0) {
                    break;
                }
            }
        }
        return found;
    }

    @Override
    public Player getPlayer(UUID id) {
        synchronized (online) {
            return online.get(id);
        }
    }

    @Override
    public Player getPlayerExact(String name) {
        for (Player player : onlineList()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        return player != null ? player : new StandinOfflinePlayer(this, id, knownName(id));
    }

    /** A known or online player by name; otherwise the offline-mode identity of the name. */
    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player != null) {
            return player;
        }
        synchronized (knownNames) {
            for (Map.Entry<UUID, String> entry : knownNames.entrySet()) {
                if (entry.getValue().equalsIgnoreCase(name)) {
                    return new StandinOfflinePlayer(this, entry.getKey(), entry.getValue());
                }
            }
        }
        return new StandinOfflinePlayer(this, offlineId(name), name);
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        List<OfflinePlayer> result = new ArrayList<>();
        synchronized (knownNames) {
            for (Map.Entry<UUID, String> entry : knownNames.entrySet()) {
                result.add(new StandinOfflinePlayer(this, entry.getKey(), entry.getValue()));
            }
        }
        return result.toArray(new OfflinePlayer[0]);
    }

    @Override
    public Entity getEntity(UUID uuid) {
        Player player = getPlayer(uuid);
        if (player != null) {
            return player;
        }
        for (World world : getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity.getUniqueId().equals(uuid)) {
                    return entity;
                }
            }
        }
        return null;
    }

    /**
     * Target selectors @a @p @r @s @e with the arguments name=, type= and limit=, or a player's
     * name or an entity's UUID, as the server's command parser reads them.
     */
    @Override
    public List<Entity> selectEntities(CommandSender sender, String selector) {
        if (selector == null || selector.isEmpty()) {
            throw new IllegalArgumentException("Empty selector");
        }
        if (!selector.startsWith("@")) {
            Player player = getPlayerExact(selector);
            if (player != null) {
                return List.of(player);
            }
            try {
                Entity entity = getEntity(UUID.fromString(selector));
                return entity == null ? List.of() : List.of(entity);
            } catch (IllegalArgumentException notUuid) {
                return List.of();
            }
        }
        if (selector.length() < 2) {
            throw new IllegalArgumentException("Invalid selector: " + selector);
        }
        char kind = selector.charAt(1);
        Map<String, String> arguments = new LinkedHashMap<>();
        String rest = selector.substring(2);
        if (!rest.isEmpty()) {
            if (!rest.startsWith("[") || !rest.endsWith("]")) {
                throw new IllegalArgumentException("Invalid selector: " + selector);
            }
            String body = rest.substring(1, rest.length() - 1).trim();
            if (!body.isEmpty()) {
                for (String part : body.split(",")) {
                    String[] pair = part.split("=", 2);
                    if (pair.length != 2) {
                        throw new IllegalArgumentException("Invalid selector argument: " + part);
                    }
                    String key = pair[0].trim().toLowerCase(Locale.ROOT);
                    if (!key.equals("name") && !key.equals("type") && !key.equals("limit")) {
                        throw new IllegalArgumentException("Unknown selector argument: " + key);
                    }
                    arguments.put(key, pair[1].trim());
                }
            }
        }
        List<Entity> candidates = new ArrayList<>();
        switch (kind) {
            case 'a', 'p', 'r' -> candidates.addAll(onlineList());
            case 's' -> {
                if (sender instanceof Entity self) {
                    candidates.add(self);
                }
            }
            case 'e' -> {
                candidates.addAll(onlineList());
                for (World world : getWorlds()) {
                    for (Entity entity : world.getEntities()) {
                        if (!(entity instanceof Player)) {
                            candidates.add(entity);
                        }
                    }
                }
            }
            default -> throw new IllegalArgumentException("Unknown selector type: @" + kind);
        }
        String name = arguments.get("name");
        if (name != null) {
            boolean negate = name.startsWith("!");
            String wanted = negate ? name.substring(1) : name;
            candidates.removeIf(entity -> entity.getName().equals(wanted) == negate);
        }
        String type = arguments.get("type");
        if (type != null) {
            boolean negate = type.startsWith("!");
            String wanted = (negate ? type.substring(1) : type).toLowerCase(Locale.ROOT).replace("minecraft:", "");
            candidates.removeIf(entity -> entity.getType().name().toLowerCase(Locale.ROOT).equals(wanted) == negate);
        }
        int limit = Integer.MAX_VALUE;
        if (arguments.containsKey("limit")) {
            try {
                limit = Integer.parseInt(arguments.get("limit"));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid limit: " + arguments.get("limit"));
            }
            if (limit < 1) {
                throw new IllegalArgumentException("Limit must be at least 1");
            }
        }
        if (kind == 'p') {
            Location origin = sender instanceof Entity entity ? entity.getLocation() : null;
            if (origin != null) {
                candidates.removeIf(entity -> entity.getWorld() != origin.getWorld());
                candidates.sort((a, b) -> Double.compare(a.getLocation().distanceSquared(origin),
                        b.getLocation().distanceSquared(origin)));
            }
            limit = Math.min(limit, 1);
        } else if (kind == 'r') {
            Collections.shuffle(candidates, ThreadLocalRandom.current());
            limit = Math.min(limit, 1);
        }
        return new ArrayList<>(candidates.subList(0, Math.min(limit, candidates.size())));
    }

    // ---------------------------------------------------------------- worlds

    public void addWorld(World world) {
        synchronized (worlds) {
            worlds.add(world);
        }
    }

    @Override
    public List<World> getWorlds() {
        synchronized (worlds) {
            return new ArrayList<>(worlds);
        }
    }

    @Override
    public World getWorld(String name) {
        for (World world : getWorlds()) {
            if (world.getName().equalsIgnoreCase(name)) {
                return world;
            }
        }
        return null;
    }

    @Override
    public World getWorld(UUID uid) {
        for (World world : getWorlds()) {
            if (world.getUID().equals(uid)) {
                return world;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- managers and commands

    @Override
    public StandinPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandinScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandinServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public StandinMessenger getMessenger() {
        return messenger;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** Public like the server's own, so plug-ins reach it by reflection. */
    public StandinCommandMap getCommandMap() {
        return commandMap;
    }

    StandinCommandMap commandMap() {
        return commandMap;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commandMap.getPluginCommand(name);
    }

    /** Adds plugin.yml's permissions, as the server does when it loads a plug-in. */
    void registerPermissions(PluginDescriptionFile description) {
        for (Permission permission : description.getPermissions()) {
            try {
                pluginManager.addPermission(permission);
            } catch (IllegalArgumentException ex) {
                logger.warning("Plugin " + description.getFullName() + " tried to register permission '"
                        + permission.getName() + "' but it's already registered");
            }
        }
    }

    /** Runs a command line on the main thread; an unknown command tells the sender so. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        return callOnMain(() -> {
            try {
                if (commandMap.dispatch(sender, commandLine)) {
                    return true;
                }
            } catch (CommandException ex) {
                sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
                logger.log(Level.SEVERE, "Command exception: /" + commandLine, ex.getCause() == null ? ex : ex.getCause());
                return false;
            }
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        });
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    // ---------------------------------------------------------------- things the server makes

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        }
        return new StandinInventory(owner, size, title);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, InventoryType type, String title) {
        return StandinInventory.of(owner, type, title);
    }

    @Override
    public boolean addRecipe(Recipe recipe) {
        synchronized (recipes) {
            if (recipe instanceof Keyed keyed) {
                for (Recipe existing : recipes) {
                    if (existing instanceof Keyed other && other.getKey().equals(keyed.getKey())) {
                        return false;
                    }
                }
            }
            recipes.add(recipe);
            return true;
        }
    }

    @Override
    public boolean removeRecipe(NamespacedKey key) {
        synchronized (recipes) {
            return recipes.removeIf(recipe -> recipe instanceof Keyed keyed && keyed.getKey().equals(key));
        }
    }

    /** Recipes whose result is of the item's type. */
    @Override
    public List<Recipe> getRecipesFor(ItemStack result) {
        List<Recipe> found = new ArrayList<>();
        synchronized (recipes) {
            for (Recipe recipe : recipes) {
                if (recipe.getResult().getType() == result.getType()) {
                    found.add(recipe);
                }
            }
        }
        return found;
    }

    @Override
    public Iterator<Recipe> recipeIterator() {
        return recipes.iterator();
    }

    @Override
    public ItemFactory getItemFactory() {
        return itemFactory;
    }

    @Override
    public BlockData createBlockData(String data) {
        return StandinBlockData.parse(data);
    }

    @Override
    public PlayerProfile createPlayerProfile(String name) {
        return new StandinPlayerProfile(null, name);
    }

    @Override
    public PlayerProfile createPlayerProfile(UUID uniqueId, String name) {
        return new StandinPlayerProfile(uniqueId, name);
    }

    /** The player list, which holds the player-data storage the plug-in finds by reflection. */
    public StandinPlayerData.PlayerList getHandle() {
        return new StandinPlayerData.PlayerList(playerData);
    }

    public StandinPlayerData playerData() {
        return playerData;
    }

    @Override
    public UnsafeValues getUnsafe() {
        return () -> DATA_VERSION;
    }

    // ---------------------------------------------------------------- about the server

    @Override
    public String getName() {
        return "Standin";
    }

    @Override
    public String getVersion() {
        return "standin (MC: " + MINECRAFT_VERSION + ")";
    }

    @Override
    public String getBukkitVersion() {
        return MINECRAFT_VERSION + "-R0.1-SNAPSHOT";
    }

    @Override
    public String getIp() {
        return "";
    }

    @Override
    public String getResourcePack() {
        return "";
    }

    @Override
    public int getMaxPlayers() {
        return 20;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /** Stops the server as the console's "stop" does, from another thread so the caller can return. */
    @Override
    public void shutdown() {
        Thread stopper = new Thread(shutdownHook, "Server Shutdown Thread");
        stopper.start();
    }

    @Override
    public Server.Spigot spigot() {
        return spigot;
    }

    @Override
    public String toString() {
        return "StandinServer{" + folder + "}";
    }
}
