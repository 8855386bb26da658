package codes.castled.allium.text;

import codes.castled.allium.PluginStart;
import codes.castled.allium.command.essentials.GcCommand;
import codes.castled.allium.customtext.CustomTextDocument;
import codes.castled.allium.naming.PlayerNameVisibility;
import codes.castled.allium.placeholder.AlliumPlaceholders;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import me.clip.placeholderapi.PlaceholderAPI;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.generator.WorldInfo;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/** One on-disk text file that is read, filled and sent to a viewer. */
public final class TextFile {

    // {keyword} {keyword:arg} {keyword:arg:tail}
    private static final Pattern KEYWORD = Pattern.compile("\\{([A-Za-z][A-Za-z0-9_]*)(?::([^{}:]*))?(?::([^{}]*))?}");

    /** How long the distinct-players count is kept before the offline roster is scanned again. */
    private static final long UNIQUE_REFRESH_MILLIS = 60_000;

    private record Loaded(CustomTextDocument document, long modified, long size) {}

    private final PluginStart plugin;
    private final String fileName;

    /**
     * Essentials' filename for this file, when it differs from ours. A file found
     * under this name is renamed rather than replaced. {@code null} when there is
     * no such name.
     */
    @Nullable
    private final String legacyName;

    private final Map<String, Loaded> loaded = new HashMap<>();
    private boolean renameFailed;
    /**
     * Long.MIN_VALUE marks that no count has been taken yet.
     */
    private long uniqueCountedAt = Long.MIN_VALUE;
    private int uniqueCount;

    public TextFile(PluginStart plugin, String fileName) {
        this(plugin, fileName, null);
    }

    public TextFile(PluginStart plugin, String fileName, @Nullable String legacyName) {
        this.plugin = plugin;
        this.fileName = fileName;
        this.legacyName = legacyName;
    }

    public String fileName() {
        return fileName;
    }

    /**
     * Writes the bundled default when the file is missing, or renames the file
     * kept under the legacy name to the filename we use now. A failed rename is
     * reported and attempted once.
     */
    public synchronized void installDefault() {
        File target = file(fileName);
        if (target.exists()) {
            return;
        }

        if (legacyName != null && file(legacyName).isFile()) {
            // Once a rename has failed, later calls neither retry nor write the default over it,
            // so the legacy file's contents are kept until someone moves it.
            if (renameFailed) {
                return;
            }
            try {
                Files.move(file(legacyName).toPath(), target.toPath());
                plugin.logger().info("Renamed " + legacyName + " to " + fileName + ", Essentials' name for it.");
            } catch (IOException | RuntimeException failed) {
                renameFailed = true;
                plugin.logger().warning("Could not rename " + legacyName + " to " + fileName
                        + " (" + failed.getMessage() + "); rename it by hand.");
            }
            // Returning here also skips the bundled default, since the legacy file already holds
            // this text.
            return;
        }

        try {
            // Passing false means an existing file is never overwritten.
            plugin.saveResource(fileName, false);
        } catch (IllegalArgumentException missingResource) {
            // Thrown when the default is absent from the jar.
            plugin.logger().warning("The bundled " + fileName + " is missing from the jar.");
        }
    }

    /**
     * The file this viewer reads.
     *
     * <p>{@code help.txt} becomes {@code help_<fact>.txt} when the variant exists,
     * the player's own name first and their group second. Checked on every call,
     * so a variant saved while the server runs is used right away.
     */
    public String fileNameFor(CommandSender sender) {
        if (sender instanceof Player player) {
            String own = variant(player.getName());
            if (own != null && file(own).isFile()) {
                return own;
            }
            String group = variant(PlayerMeta.of(plugin, player).group());
            if (group != null && file(group).isFile()) {
                return group;
            }
        }
        return fileName;
    }

    /** The variant filename for a fact, or {@code null} when there is none. */
    @Nullable
    String variant(@Nullable String key) {
        if (key == null || key.isBlank()) {
            return null;
        }

        // A name or group must never turn into a path.
        String safe = key.trim().toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
        // The 64-character cap keeps an unusually long name or group from producing an oversized
        // filename.
        if (safe.length() > 64) {
            safe = safe.substring(0, 64);
        }

        int dot = fileName.lastIndexOf('.');
        // The suffix goes before the last dot, so "help.txt" with "steve" gives "help_steve.txt";
        // a name without a dot just gets "_steve" appended.
        return dot < 0 ? fileName + "_" + safe : fileName.substring(0, dot) + "_" + safe + fileName.substring(dot);
    }

    /** The default file's document. */
    @Nullable
    public CustomTextDocument document() {
        return document(fileName);
    }

    /** The document {@code sender} reads, which is their own variant when one exists. */
    @Nullable
    public CustomTextDocument document(CommandSender sender) {
        return document(fileNameFor(sender));
    }

    /** Reads a file only when it changed, otherwise returns the cached document. */
    @Nullable
    private synchronized CustomTextDocument document(String name) {
        File file = file(name);
        // Only the default name is reinstalled when missing; a deleted per-player or per-group
        // variant simply stops being used.
        if (name.equals(fileName) && !file.isFile()) {
            installDefault();
        }

        Loaded cached = loaded.get(name);
        if (!file.isFile()) {
            // Dropping the entry means a file recreated later is parsed fresh, even when its
            // timestamp and size match the stale entry.
            loaded.remove(name);
            return null;
        }

        long modified = file.lastModified();
        long size = file.length();
        // The cache is reused only when both the timestamp and the size match, so an edit that
        // keeps the same modified time but changes the length is still picked up.
        if (cached != null && modified == cached.modified() && size == cached.size()) {
            return cached.document();
        }

        try {
            CustomTextDocument document = CustomTextDocument.parse(
                    Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
            loaded.put(name, new Loaded(document, modified, size));
            return document;
        } catch (IOException | RuntimeException failed) {
            plugin.logger().warning("Could not read " + name + ": " + failed.getMessage());
            // A failed reread keeps showing the last good document instead of blanking the file;
            // with nothing cached yet the caller gets null.
            return cached == null ? null : cached.document();
        }
    }

    private File file(String name) {
        return new File(plugin.getDataFolder(), name);
    }

    /**
     * Sends the lines: as components to a player that renders them, as formatted
     * text to everyone else, both from one source line.
     *
     * @param placeholders expand keywords and PlaceholderAPI (true) or leave the
     *     lines untouched (false).
     */
    public void send(CommandSender sender, List<String> lines, boolean placeholders) {
        for (String raw : lines) {
            // Escaping happens before keywords are filled, so text produced by placeholders is not
            // escaped by this step.
            String line = InteractiveText.escape(raw);
            if (placeholders) {
                line = fill(sender, line);
            }

            // Checking spigot() lets a player object that cannot render components fall back to
            // the plain formatted path below.
            if (sender instanceof Player player && player.spigot() != null) {
                // An empty line is sent as a single space so the player still sees a blank line in
                // the output.
                player.spigot().sendMessage(line.isEmpty()
                        ? new BaseComponent[] {new TextComponent(" ")}
                        : InteractiveText.components(line));
            } else {
                FormattedText formatted = InteractiveText.formatted(line);
                if (formatted.isEmpty()) {
                    sender.sendMessage("");
                } else {
                    TextSender.send(sender, formatted);
                }
            }
        }
    }

    /**
     * Expands a few keywords and, when it is present, PlaceholderAPI.
     *
     * <p>PlaceholderAPI is a soft dependency, reached only when it is enabled.
     */
    String fill(CommandSender sender, String line) {
        Player player = sender instanceof Player p ? p : null;

        String out = line;
        if (player != null && plugin.getServer().getPluginManager() != null
                && plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI") && out.indexOf('%') >= 0) {
            try {
                out = Papi.apply(player, out);
            } catch (LinkageError | RuntimeException ignored) {
                // PlaceholderAPI was reported enabled but cannot answer -- showing
                // the line beats failing the send.
            }
        }

        // A line without '{' cannot match KEYWORD, so the regex pass is skipped.
        if (out.indexOf('{') < 0) {
            return out;
        }

        Matcher m = KEYWORD.matcher(out);
        StringBuilder sb = new StringBuilder();
        // A one-slot holder so prefix, suffix and group share a single PlayerMeta lookup per line,
        // however many of those keywords the line has.
        PlayerMeta.Value[] meta = new PlayerMeta.Value[1];

        while (m.find()) {
            String keyword = m.group(1).toLowerCase(java.util.Locale.ROOT);
            String value;

            if (keyword.equals("playerlist")) {
                // Only playerlist reads the argument and tail groups; both are null when the
                // keyword is written bare.
                value = playerList(sender, m.group(2), m.group(3));
            } else if (m.group(2) != null) {
                // Any other keyword refuses an argument.
                value = null;
            } else {
                value = keyword(sender, player, keyword, meta);
            }

            // A bracket-shaped value must not reach the markup pass looking like a
            // tag.
            m.appendReplacement(sb, Matcher.quoteReplacement(
                    value == null ? m.group() : value.replace("<", "").replace(">", "")));
        }
        m.appendTail(sb);

        return sb.toString();
    }

    /** Resolves a bare (argument-less) keyword; null leaves it printed as typed. */
    @Nullable
    private String keyword(CommandSender sender, @Nullable Player player, String keyword, PlayerMeta.Value[] meta) {
        Server server = plugin.getServer();

        switch (keyword) {
            case "player", "username" -> {
                return sender.getName();
            }
            case "displayname" -> {
                return player == null ? sender.getName() : player.getDisplayName();
            }
            case "prefix", "suffix", "group" -> {
                if (player == null) {
                    return "";
                }
                if (meta[0] == null) {
                    meta[0] = PlayerMeta.of(plugin, player);
                }
                return keyword.equals("prefix") ? meta[0].prefix()
                        : keyword.equals("suffix") ? meta[0].suffix() : meta[0].group();
            }
            case "nickname" -> {
                String nickname = placeholder(player, "nickname");
                // An empty nickname falls back to the display name for players and to the sender's
                // name for the console.
                return nickname.isEmpty() && player != null ? player.getDisplayName()
                        : nickname.isEmpty() ? sender.getName() : nickname;
            }
            case "balance" -> {
                return placeholder(player, "balance_display");
            }
            case "mails" -> {
                return placeholder(player, "mail_unread");
            }
            case "playtime" -> {
                return placeholder(player, "playtime");
            }
            case "world", "worldname" -> {
                return player != null && player.getWorld() != null ? player.getWorld().getName() : "";
            }
            case "coords" -> {
                if (player == null) {
                    return "";
                }
                Location at = player.getLocation();
                return at.getBlockX() + ", " + at.getBlockY() + ", " + at.getBlockZ();
            }
            case "worldtime12" -> {
                return placeholder(player, "world_time");
            }
            case "worldtime24" -> {
                return placeholder(player, "world_time_24");
            }
            case "worlddate" -> {
                return placeholder(player, "world_date");
            }
            case "online" -> {
                // The same visibility filter as {playerlist}: a count that counted
                // the vanished would tell users that hidden-from-you players exist.
                return Long.toString(server.getOnlinePlayers().stream()
                        .filter(other -> PlayerNameVisibility.canSee(sender, other)).count());
            }
            case "max", "maxplayers" -> {
                return Integer.toString(server.getMaxPlayers());
            }
            case "unique" -> {
                return Integer.toString(unique());
            }
            case "worlds" -> {
                return server.getWorlds().stream().map(WorldInfo::getName).collect(Collectors.joining(", "));
            }
            case "time" -> {
                return java.text.DateFormat.getTimeInstance(java.text.DateFormat.MEDIUM)
                        .format(new java.util.Date());
            }
            case "date" -> {
                return java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM)
                        .format(new java.util.Date());
            }
            case "tps" -> {
                return GcCommand.tps();
            }
            case "uptime" -> {
                return GcCommand.formatDuration(
                        java.lang.management.ManagementFactory.getRuntimeMXBean().getUptime());
            }
            case "ip", "address" -> {
                java.net.InetSocketAddress address = player == null ? null : player.getAddress();
                if (address == null) {
                    return "";
                }
                // "ip" gives the numeric host address when it is resolved; "address" and an
                // unresolved "ip" give the host string.
                return keyword.equals("ip") && address.getAddress() != null
                        ? address.getAddress().getHostAddress() : address.getHostString();
            }
            case "plugins" -> {
                Plugin[] plugins = server.getPluginManager() == null ? new Plugin[0]
                        : server.getPluginManager().getPlugins();
                return Arrays.stream(plugins).filter(Plugin::isEnabled).map(Plugin::getName)
                        .sorted(String.CASE_INSENSITIVE_ORDER).collect(Collectors.joining(", "));
            }
            case "version" -> {
                return server.getVersion();
            }
            case "server" -> {
                return server.getName();
            }
            default -> {
                return null;
            }
        }
    }

    /**
     * {@code {playerlist}} or {@code {playerlist:Group}}, alphabetical and filtered
     * by what the viewer is allowed to see. An optional third part is the string
     * used for an empty list, so {@code {playerlist::none}} says something.
     */
    private String playerList(CommandSender sender, @Nullable String group, @Nullable String fallback) {
        String wanted = group == null ? "" : group.trim();
        String list = plugin.getServer().getOnlinePlayers().stream()
                .filter(other -> PlayerNameVisibility.canSee(sender, other))
                .filter(other -> wanted.isEmpty() || wanted.equalsIgnoreCase(PlayerMeta.of(plugin, other).group()))
                .sorted(Comparator.comparing(Player::getName, String.CASE_INSENSITIVE_ORDER))
                .map(other -> TextFormatter.stripFormatting(other.getDisplayName()))
                .collect(Collectors.joining(", "));
        // The fallback replaces only an empty list, and only when a tail part was given.
        return list.isEmpty() && fallback != null ? fallback : list;
    }

    private String placeholder(@Nullable Player player, String key) {
        AlliumPlaceholders placeholders = plugin.getPlaceholders();
        if (player == null || placeholders == null) {
            return "";
        }

        String value = placeholders.request(player, key);
        return value == null ? "" : value;
    }

    /** The distinct players the server holds an entry for, cached for a minute. */
    private int unique() {
        long now = System.currentTimeMillis();
        // The Long.MIN_VALUE start value forces a scan on the first call instead of relying on the
        // subtraction, which would overflow for that value.
        if (uniqueCountedAt == Long.MIN_VALUE || now - uniqueCountedAt > UNIQUE_REFRESH_MILLIS) {
            OfflinePlayer[] offline = plugin.getServer().getOfflinePlayers();
            // A null roster is counted as zero players.
            uniqueCount = offline == null ? 0 : offline.length;
            uniqueCountedAt = now;
        }
        return uniqueCount;
    }

    /** Loaded only once PlaceholderAPI is known to be enabled. */
    private static final class Papi {

        static String apply(Player player, String text) {
            return PlaceholderAPI.setPlaceholders(player, text);
        }
    }
}
