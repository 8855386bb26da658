// Stand-in host (standin.Host): starts the plug-in on the stand-in server, reads console lines until "stop" or end of input, then disables it; tests drive the same object in-process.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The host's part and no more: reads plugin.yml from the classpath, creates the main class,
 * calls onLoad and onEnable on the main thread, runs console lines, calls onDisable at stop.
 *
 * <p>Console lines: {@code /command args} (as the console), {@code join NAME}, {@code quit NAME},
 * {@code NAME: /command args} (through PlayerCommandPreprocessEvent, as a client would),
 * {@code NAME: text} (chat), {@code join NAME ADDRESS} (from that address; each name has its own
 * 127.0.x.y otherwise), {@code op NAME}, {@code deop NAME}, {@code perm NAME node [false]},
 * {@code wait SECONDS}, {@code install NAME} (an optional plug-in's stand-in), {@code stop}. Verbs for what no command gives: {@code tab NAME /partial}
 * (completions), {@code commands NAME} (the command list the client is sent), {@code click NAME
 * left|right [X Y Z]} (with the held item, at a block or the air), {@code break NAME X Y Z},
 * {@code place NAME X Y Z} (the held block), {@code sign NAME X Y Z [front|back] L1|L2|L3|L4}
 * (writing a sign's face: SignChangeEvent), {@code hit NAME TARGET}, {@code interact NAME TARGET}
 * (TARGET: a player's name or an entity's UUID), {@code hold NAME SLOT}, {@code slot NAME RAWSLOT
 * [left|right|shift]} (a click in the open menu), {@code close NAME}, {@code spawn TYPE X Y Z [WORLD]},
 * {@code inv NAME}, {@code menu NAME}, {@code where NAME}, {@code move NAME X Y Z} (a walk: PlayerMoveEvent), {@code drop NAME} (Q: PlayerDropItemEvent), {@code block X Y Z [WORLD]},
 * {@code claim NAME X1 Z1 X2 Z2} (a GriefPrevention claim of that player's, in their world),
 * {@code message NAME CHANNEL [HEX]} (a plug-in message from the client), {@code pack NAME STATUS} (the client's
 * resource-pack status), {@code detonate UUID|TYPE} (a fuse runs out or a projectile lands: ExplosionPrimeEvent, EntityExplodeEvent).
 */
public final class Host {

    private StandinServer server;
    private Plugin plugin;
    private Thread mainThread;
    private volatile boolean running;
    private volatile boolean stopped;
    private final List<String> preinstalled = new ArrayList<>();

    /** The optional plug-ins' stand-ins, by the name the plug-in goes by, and their main classes. */
    private static final java.util.Map<String, String> OPTIONAL = java.util.Map.of(
            "Vault", "net.milkbowl.vault.Vault",
            "PlaceholderAPI", "me.clip.placeholderapi.PlaceholderAPIPlugin",
            "GriefPrevention", "me.ryanhamshire.GriefPrevention.GriefPrevention",
            "GPExpansion", "standin.GpExpansionStandin",
            "DiscordSRV", "github.scarsz.discordsrv.DiscordSRV",
            "Nexo", "com.nexomc.nexo.NexoPlugin",
            "Oraxen", "io.th0rgal.oraxen.OraxenPlugin",
            "CraftEngine", "net.momirealms.craftengine.bukkit.plugin.BukkitCraftEnginePlugin",
            "packetevents", "com.github.retrooper.packetevents.PacketEventsPlugin");

    /** The item plug-ins report the one version Allium's provider adapters accept. */
    private static final java.util.Map<String, String> VERSIONS = java.util.Map.of(
            "Nexo", "1.30-dev-36f4ce686",
            "Oraxen", "1.220.1",
            "CraftEngine", "26.9.1");

    /** {@code java -cp <stubs+plugin+deps> standin.Host [serverFolder] [OptionalPlugin ...]} */
    public static void main(String[] args) throws IOException {
        Host host = new Host();
        for (int i = 1; i < args.length; i++) {
            host.install(args[i]);
        }
        host.start(Path.of(args.length > 0 ? args[0] : "server"));
        // A plug-in's own shutdown (Server.shutdown) ends the process as the server would.
        host.server.setShutdownHook(() -> {
            host.stop();
            System.exit(0);
        });
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!host.stopped && (line = in.readLine()) != null) {
            if (line.trim().equalsIgnoreCase("stop")) {
                break;
            }
            host.line(line);
        }
        host.stop();
        System.exit(0);
    }

    /** Starts the server in the folder (plugins/&lt;Name&gt; inside it is the data folder) and enables the plug-in. */
    public void start(Path serverFolder) {
        if (running || stopped) {
            throw new IllegalStateException("a host starts once");
        }
        try {
            Files.createDirectories(serverFolder.resolve("plugins"));
        } catch (IOException e) {
            throw new IllegalStateException("cannot create " + serverFolder, e);
        }
        server = new StandinServer(serverFolder);
        server.setShutdownHook(this::stop);
        Bukkit.setServer(server);
        // Unlike a server, which loads its worlds after every plug-in's onLoad, these worlds
        // already exist at onLoad, so getWorlds there is not empty.
        server.addWorld(world(serverFolder, "world", World.Environment.NORMAL));
        server.addWorld(world(serverFolder, "world_nether", World.Environment.NETHER));
        server.addWorld(world(serverFolder, "world_the_end", World.Environment.THE_END));
        startMainThread();
        for (String name : preinstalled) {
            load(name);
        }

        ClassLoader loader = Host.class.getClassLoader();
        URL yml = loader.getResource("plugin.yml");
        if (yml == null) {
            throw new IllegalStateException("no plugin.yml on the classpath");
        }
        PluginDescriptionFile description;
        try (InputStream in = yml.openStream()) {
            description = new PluginDescriptionFile(in);
        } catch (IOException | InvalidDescriptionException e) {
            throw new IllegalStateException("cannot read " + yml, e);
        }
        server.getLogger().info("Loading " + description.getFullName());
        plugin = server.callOnMain(() -> {
            try {
                return server.getPluginManager().create(description, loader, sourceOf(yml));
            } catch (InvalidPluginException e) {
                throw new IllegalStateException("cannot create " + description.getMain(), e);
            }
        });
        server.runOnMain(() -> {
            try {
                plugin.onLoad();
            } catch (Throwable ex) {
                server.getLogger().log(Level.SEVERE, "Error initializing " + description.getFullName(), ex);
            }
        });
        server.runOnMain(() -> {
            server.registerPermissions(description);
            server.commandMap().registerPluginCommands(plugin);
            server.getLogger().info("Enabling " + description.getFullName());
            server.getPluginManager().enablePlugin(plugin);
        });
        server.getLogger().info("Done! For help, type \"help\"");
        awaitTicks(2);
    }

    /**
     * Installs an optional plug-in's stand-in (Vault, PlaceholderAPI, GriefPrevention, GPExpansion, DiscordSRV,
     * Nexo, Oraxen, CraftEngine, packetevents): before start it is loaded and enabled ahead of the
     * plug-in, as a dependency would be; after start it is loaded and enabled at once.
     */
    public void install(String name) {
        String known = OPTIONAL.keySet().stream().filter(key -> key.equalsIgnoreCase(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no stand-in for " + name + "; known: "
                        + new java.util.TreeSet<>(OPTIONAL.keySet())));
        if (server == null) {
            preinstalled.add(known);
        } else {
            load(known);
        }
    }

    private void load(String name) {
        if (server.getPluginManager().getPlugin(name) != null) {
            say(name + " is already installed");
            return;
        }
        String yaml = "name: " + name + "\nversion: '" + VERSIONS.getOrDefault(name, "standin") + "'\nmain: "
                + OPTIONAL.get(name) + "\n";
        PluginDescriptionFile description;
        try {
            description = new PluginDescriptionFile(new java.io.ByteArrayInputStream(
                    yaml.getBytes(StandardCharsets.UTF_8)));
        } catch (InvalidDescriptionException e) {
            throw new IllegalStateException(e);
        }
        server.runOnMain(() -> {
            Plugin optional;
            try {
                optional = server.getPluginManager().create(description, Host.class.getClassLoader(), null);
            } catch (InvalidPluginException e) {
                server.getLogger().log(Level.SEVERE, "Cannot install " + name, e);
                return;
            }
            server.getLogger().info("Loading " + description.getFullName());
            optional.onLoad();
            server.getLogger().info("Enabling " + description.getFullName());
            server.getPluginManager().enablePlugin(optional);
        });
    }

    /** Worlds get a fixed UID per name, so what the plug-in stores about them holds across restarts. */
    private static World world(Path folder, String name, World.Environment environment) {
        UUID uid = UUID.nameUUIDFromBytes(("standin-world:" + name).getBytes(StandardCharsets.UTF_8));
        return new StandinWorld(name, uid, environment, folder.resolve(name).toFile());
    }

    private static File sourceOf(URL yml) {
        try {
            String spec = yml.toString();
            if (spec.startsWith("jar:")) {
                return new File(new URL(spec.substring(4, spec.indexOf("!/"))).toURI());
            }
            return new File(yml.toURI()).getParentFile();
        } catch (IOException | URISyntaxException | IllegalArgumentException e) {
            return null;
        }
    }

    /** The main thread: runs queued work as it arrives and the scheduler 20 times a second. */
    private void startMainThread() {
        running = true;
        mainThread = new Thread(() -> {
            long next = System.nanoTime();
            while (running) {
                next += TimeUnit.MILLISECONDS.toNanos(50);
                try {
                    server.runQueuedUntil(next);
                    server.tick();
                } catch (Throwable ex) {
                    server.getLogger().log(Level.SEVERE, "Exception in the main thread", ex);
                }
                if (System.nanoTime() - next > TimeUnit.SECONDS.toNanos(2)) {
                    // Far behind (a long task): skip the missed ticks instead of racing to catch up.
                    next = System.nanoTime();
                }
            }
            // Work queued while stopping still runs, so no caller waits forever.
            server.runQueuedUntil(System.nanoTime());
        }, "Server thread");
        mainThread.setDaemon(true);
        server.bindMainThread(mainThread);
        mainThread.start();
    }

    /** Runs one console line and then lets the main thread finish a tick, so work it scheduled for the next tick is done. */
    public void line(String raw) {
        if (stopped || raw == null) {
            return;
        }
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        try {
            run(line);
        } catch (IllegalArgumentException ex) {
            say("Cannot run \"" + line + "\": " + ex.getMessage());
        } catch (RuntimeException ex) {
            server.getLogger().log(Level.SEVERE, "Console line failed: " + line, ex);
        }
        if (!stopped) {
            awaitTicks(2);
        }
    }

    private void run(String line) {
        String[] words = line.split("\\s+");
        String verb = words[0].toLowerCase(Locale.ROOT);
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.substring(1));
            return;
        }
        int colon = line.indexOf(':');
        if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            playerLine(line.substring(0, colon), line.substring(colon + 1).strip());
            return;
        }
        switch (verb) {
            case "stop" -> stop();
            case "install" -> {
                if (words.length != 2) {
                    say("Usage: install NAME");
                } else {
                    install(words[1]);
                }
            }
            case "join" -> {
                if (words.length < 2 || words.length > 3) {
                    say("Usage: join NAME [ADDRESS]");
                } else {
                    join(words[1], words.length == 3 ? address(words[2]) : null);
                }
            }
            case "quit" -> {
                Player player = words.length == 2 ? server.getPlayerExact(words[1]) : null;
                if (player == null) {
                    say("No player online by that name");
                } else {
                    server.runOnMain(() -> ((StandinPlayer) player).disconnect(
                            "\u00A7e" + player.getName() + " left the game"));
                }
            }
            case "op", "deop" -> {
                if (words.length != 2) {
                    say("Usage: " + verb + " NAME");
                    return;
                }
                boolean op = verb.equals("op");
                Player player = server.getPlayerExact(words[1]);
                UUID id = player != null ? player.getUniqueId() : server.getOfflinePlayer(words[1]).getUniqueId();
                server.runOnMain(() -> {
                    server.setOp(id, op);
                    if (player != null) {
                        player.setOp(op);
                        player.updateCommands();
                    }
                });
                say(op ? "Made " + words[1] + " a server operator" : "Made " + words[1] + " no longer a server operator");
            }
            case "perm" -> {
                if (words.length < 3 || words.length > 4) {
                    say("Usage: perm NAME node [false]");
                    return;
                }
                Player player = server.getPlayerExact(words[1]);
                if (!(player instanceof StandinPlayer standin)) {
                    say("No player online by that name");
                    return;
                }
                boolean value = words.length < 4 || Boolean.parseBoolean(words[3]);
                server.runOnMain(() -> {
                    standin.setPermission(words[2], value);
                    standin.updateCommands();
                });
                say("Set " + words[2] + " to " + value + " for " + player.getName());
            }
            case "wait" -> {
                try {
                    double seconds = Double.parseDouble(words.length > 1 ? words[1] : "1");
                    Thread.sleep((long) (seconds * 1000));
                } catch (NumberFormatException e) {
                    say("Usage: wait SECONDS");
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            case "tab", "commands", "message", "pack", "click", "break", "place", "sign", "hit", "interact", "hold", "slot", "close", "inv",
                 "menu", "where", "move", "drop", "claim" -> {
                Player player = words.length > 1 ? server.getPlayerExact(words[1]) : null;
                if (player == null) {
                    say("No player online by that name");
                    return;
                }
                String args = line.substring(line.indexOf(words[1]) + words[1].length()).strip();
                server.runOnMain(() -> Verbs.run(server, verb, player, args, words));
            }
            case "spawn", "block", "detonate" -> server.runOnMain(() -> Verbs.run(server, verb, null, "", words));
            default -> say("Unknown console line: " + line);
        }
    }

    private void say(String text) {
        server.deliver(StandinServer.CONSOLE, text);
    }

    /**
     * Logs a player in as the server does: AsyncPlayerPreLoginEvent off the main thread (a refusal
     * disconnects), then on the main thread the player is added, PlayerJoinEvent fires, the join
     * message goes to everyone and the client is sent its command list.
     */
    public Player join(String name) {
        return join(name, null);
    }

    private static InetAddress address(String text) {
        if (!text.matches("[0-9.]+|[0-9a-fA-F:]+")) {
            throw new IllegalArgumentException("an address is written as digits, e.g. 127.0.0.2");
        }
        try {
            return InetAddress.getByName(text);
        } catch (java.net.UnknownHostException e) {
            throw new IllegalArgumentException("not an address: " + text);
        }
    }

    /**
     * Each player connects from its own loopback address (127.0.x.y from the name) unless one is
     * given, so what the plug-in keys by address tells players apart as on a real network.
     */
    private static InetAddress defaultAddress(String name) {
        int hash = name.toLowerCase(Locale.ROOT).hashCode();
        byte[] bytes = {127, 0, (byte) ((hash >>> 8) & 0xFF), (byte) (1 + Math.floorMod(hash, 254))};
        try {
            return InetAddress.getByAddress(bytes);
        } catch (java.net.UnknownHostException e) {
            throw new IllegalStateException(e);
        }
    }

    /** {@code join NAME ADDRESS}: as {@link #join(String)}, connecting from the given address. */
    public Player join(String name, InetAddress given) {
        if (server.getPlayerExact(name) != null) {
            say(name + " is already online");
            return server.getPlayerExact(name);
        }
        UUID id = server.getOfflinePlayer(name).getUniqueId();
        String known = server.getOfflinePlayer(id).getName();
        String realName = known != null && known.equalsIgnoreCase(name) ? known : name;
        InetAddress address = given != null ? given : defaultAddress(realName);
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(realName, address, id);
        if (server.isPrimaryThread()) {
            throw new IllegalStateException("join runs off the main thread, as a connection does");
        }
        server.getPluginManager().callEvent(login);
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            server.deliver(realName, "[disconnected] " + login.getKickMessage());
            server.getLogger().info(realName + " lost connection: " + ChatColor.stripColor(login.getKickMessage()));
            return null;
        }
        return server.callOnMain(() -> {
            // A player who was here before in this run comes back as the same object, with the
            // inventory, place and data the server would have kept in its player file.
            StandinPlayer player = server.returning(id);
            if (player != null) {
                player.reconnect();
            } else {
                player = new StandinPlayer(server, realName, id, firstSpawn());
            }
            player.setAddress(new InetSocketAddress(address, 40000 + Math.floorMod(realName.hashCode(), 20000)));
            server.addPlayer(player);
            server.getLogger().info(realName + " joined the game");
            PlayerJoinEvent event = new PlayerJoinEvent(player, "\u00A7e" + realName + " joined the game");
            server.getPluginManager().callEvent(event);
            String message = event.getJoinMessage();
            if (message != null && !message.isEmpty() && player.isOnline()) {
                for (Player other : server.getOnlinePlayers()) {
                    other.sendMessage(message);
                }
            }
            if (player.isOnline()) {
                player.updateCommands();
            }
            return player;
        });
    }

    private org.bukkit.Location firstSpawn() {
        List<World> worlds = server.getWorlds();
        return worlds.isEmpty() ? null : worlds.get(0).getSpawnLocation();
    }

    /** "NAME: /cmd" runs a command as the player; "NAME: text" chats. */
    private void playerLine(String name, String rest) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            say("No player online by the name " + name);
            return;
        }
        if (rest.startsWith("/")) {
            server.runOnMain(() -> {
                PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, rest);
                server.getPluginManager().callEvent(event);
                if (!event.isCancelled()) {
                    server.dispatchCommand(event.getPlayer(), event.getMessage().substring(1));
                }
            });
        } else {
            chat(player, rest);
        }
    }

    /** Chat as a client's: AsyncPlayerChatEvent off the main thread; if not cancelled, "<name> text" to its recipients. */
    private void chat(Player player, String text) {
        Set<Player> recipients = new LinkedHashSet<>(server.getOnlinePlayers());
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, text, recipients);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        // The event's format is ignored: a server builds the line from getFormat with the display
        // name and message, so setFormat changes nothing here.
        String formatted = "<" + player.getDisplayName() + "> " + event.getMessage();
        for (Player recipient : event.getRecipients()) {
            recipient.sendMessage(formatted);
        }
        server.getLogger().info(formatted);
    }

    /** Disables the plug-in on the main thread, saves and disconnects everyone and ends the main thread. */
    public synchronized void stop() {
        if (stopped || server == null) {
            return;
        }
        stopped = true;
        server.getLogger().info("Stopping server");
        server.runOnMain(() -> {
            server.getPluginManager().disablePlugins();
            for (Player player : List.copyOf(server.getOnlinePlayers())) {
                server.deliver(player.getName(), "[disconnected] Server closed");
                // The server saves each player's file at shutdown, as it does when one leaves.
                player.saveData();
                server.removePlayer(player);
            }
        });
        running = false;
        if (Thread.currentThread() != mainThread) {
            try {
                mainThread.join(TimeUnit.SECONDS.toMillis(30));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Waits until the main thread has finished this many more ticks. */
    public void awaitTicks(int ticks) {
        if (server.isPrimaryThread() || !running) {
            return;
        }
        long target = server.getScheduler().currentTick() + ticks;
        while (running && server.getScheduler().currentTick() < target) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    // ---------------------------------------------------------------- what tests read

    public StandinServer server() {
        return server;
    }

    public Plugin plugin() {
        return plugin;
    }

    public Player player(String name) {
        return server.getPlayerExact(name);
    }

    /** What the player (or "console") received, colour codes stripped. */
    public List<String> received(String name) {
        return server.received(name);
    }

    public List<String> console() {
        return server.received(StandinServer.CONSOLE);
    }

    /** Log lines as "LEVEL text". */
    public List<String> logs() {
        List<String> lines = new ArrayList<>();
        for (String line : server.transcript()) {
            if (line.startsWith("[log ")) {
                lines.add(line.substring(5).replaceFirst("\\] ", " "));
            }
        }
        return lines;
    }

    /** Every line printed so far. */
    public List<String> transcript() {
        return server.transcript();
    }

    public boolean isStopped() {
        return stopped;
    }
}
