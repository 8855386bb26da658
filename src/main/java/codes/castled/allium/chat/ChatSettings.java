/*
 * Builds an immutable chat configuration from a Bukkit configuration section and maps typed labels
 * to channels. `read` first collects channels from `chat.channels.list`. It then adds the built-in
 * default and staff channels only under ids the list left free, and finally puts the local
 * channel, replacing any earlier `local` entry. Next it checks the channel count, label uniqueness
 * and Discord ids, and reads groups, limits, mention and question options. Bad values either throw
 * IllegalArgumentException or fall back to a default, depending on the key. `resolve` works only
 * on the finished record's channel map and its default and staff ids.
 */
package codes.castled.allium.chat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

public record ChatSettings(
        boolean enabled,
        boolean formatting,
        boolean channelsEnabled,
        String format,
        Map<String,String> groups,
        Map<String,ChatSettings.Channel> channels,
        String defaultChannel,
        String staffChannel,
        int clearEntries,
        int packetBudget,
        int maxBody,
        int nicknameLength,
        boolean animate,
        int updatesPerTick,
        boolean mentionsEnabled,
        String mentionColor,
        String mentionSound,
        double mentionVolume,
        double mentionPitch,
        boolean questionEnabled,
        String questionPrefix,
        String questionFormat,
        boolean urlsRequirePermission) {

    /**
     * A channel is local only with a positive radius; list entries and the built-in default and
     * staff channels are created with 0D, so only the `local` entry built in `read` has one.
     */
    public record Channel(String id, String display, Set<String> aliases, String format, double radius,
                          String discordId, String discordIn, String discordOut, boolean webhook) {
        public boolean local() { return radius > 0.0D; }
    }

    public static ChatSettings read(ConfigurationSection config) {
        LinkedHashMap<String,Channel> channels = new LinkedHashMap<>();
        ConfigurationSection root = config.getConfigurationSection("chat.channels");
        // With no `chat.channels` section the ids fall back to `default` and `staff-chat`.
        String def = root == null ? "default" : root.getString("default-write-channel", "default");
        String staff = root == null ? "staff-chat" : root.getString("staff-channel", "staff-chat");
        ChatRepository.channel(def);
        ChatRepository.channel(staff);
        // The local channel is put last under the key `local`, so a default or staff id of `local`
        // would be overwritten, and equal default and staff ids would collapse into one entry.
        if (def.equals(staff) || def.equals("local") || staff.equals("local"))
            throw new IllegalArgumentException("default, staff and local channels must be distinct");
        String format = config.getString("chat-format.default", "<prefix><display_name>&f: <message>");
        ConfigurationSection list = root == null ? null : root.getConfigurationSection("list");
        // Only direct children of `list` become channels, each keyed by its section name.
        if (list != null) for (String id : list.getKeys(false)) {
            ChatRepository.channel(id);
            ConfigurationSection c = list.getConfigurationSection(id);
            if (c == null) throw new IllegalArgumentException("channel must be a section");
            Set<String> aliases = new LinkedHashSet<>();
            for (String a : c.getStringList("aliases")) aliases.add(ChatRepository.channel(a));
            // The alias set is copied into an immutable set, and a channel without its own
            // `format` uses the default chat format.
            channels.put(id, new Channel(id, c.getString("display-name", id), Set.copyOf(aliases),
                    c.getString("format", format), 0D, c.getString("discord-channel-id", ""),
                    c.getString("discord-in-format", "&8[Discord] &f{discord_username}: {message}"),
                    c.getString("discord-out-format", "{player}: {message}"),
                    c.getBoolean("webhook-delivery", false)));
        }
        // Built-in default and staff channels only fill in what the configured list did not define.
        channels.putIfAbsent(def, new Channel(def, "Global", Set.of("g", "global", "shout"), format, 0D,
                "", "{discord_username}: {message}", "{player}: {message}", false));
        // The staff channel gets its own staff format rather than the default chat format.
        channels.putIfAbsent(staff, new Channel(staff, "Staff", Set.of("a", "ac", "amsg", "staffchat"),
                "&8[Staff] <display_name>&f: <message>", 0D, "", "{discord_username}: {message}", "{player}: {message}", false));
        ConfigurationSection local = root == null ? null : root.getConfigurationSection("local-channel");
        // The radius must be finite and in (0, 10000]; for example 250 is accepted, while 0, -5,
        // NaN or 20000 throw.
        double radius = local == null ? 100D : local.getDouble("radius", 100D);
        if (!Double.isFinite(radius) || radius <= 0D || radius > 10_000D)
            throw new IllegalArgumentException("invalid local radius");
        // `l` and `local` are always aliases of the local channel; configured aliases are added
        // after them.
        LinkedHashSet<String> localAliases = new LinkedHashSet<>(Set.of("l", "local"));
        if (local != null) for (String a : local.getStringList("aliases"))
            localAliases.add(ChatRepository.channel(a));
        channels.put("local", new Channel("local", "Local", Set.copyOf(localAliases),
                local == null ? "&8[Local] <display_name>&f: <message>" : local.getString("format", "&8[Local] <display_name>&f: <message>"), radius, "", "", "", false));
        // The limit of 64 counts the local channel and whichever built-in default and staff
        // channels were added.
        if (channels.size() > 64) throw new IllegalArgumentException("too many channels");
        // Every id and alias must select exactly one channel, and each Discord destination
        // must be a valid snowflake used by at most one channel.
        HashMap<String,String> labels = new HashMap<>();
        HashSet<String> discord = new HashSet<>();
        // Each id and alias is claimed by the first channel that carries it. For example, a
        // configured alias `g` on another channel throws, because the built-in default channel
        // already owns `g`.
        for (Channel c : channels.values()) {
            for (String label : union(c.aliases(), c.id())) {
                String prior = labels.putIfAbsent(label, c.id());
                if (prior != null && !prior.equals(c.id()))
                    throw new IllegalArgumentException("ambiguous channel alias: " + label);
            }
            // An empty id means the channel is not bridged. Otherwise it must be 5 to 24 digits,
            // and `discord.add` returns false on a repeat, so two channels sharing an id throw.
            if (!c.discordId().isEmpty() && (!c.discordId().matches("[0-9]{5,24}") || !discord.add(c.discordId())))
                throw new IllegalArgumentException("invalid/duplicate Discord destination");
        }
        LinkedHashMap<String,String> groups = new LinkedHashMap<>();
        ConfigurationSection g = config.getConfigurationSection("chat-format.groups");
        // A group key with no string value uses the default chat format.
        if (g != null) for (String key : g.getKeys(false)) groups.put(key, g.getString(key, format));
        int clear = config.getInt("chat.deletion_resend.clear_lines", 500);
        // A value of 0 or less disables clearing; otherwise it is clamped to [100, 4096], so 50
        // becomes 100 and 10000 becomes 4096.
        clear = clear <= 0 ? 0 : Math.max(100, Math.min(4096, clear));
        boolean mentionsEnabled = config.getBoolean("chat.mentions.enabled", true);
        String mentionColor = config.getString("chat.mentions.color", "&e");
        String mentionSound = config.getString("chat.mentions.sound", "minecraft:entity.experience_orb.pickup");
        double mentionVolume = config.getDouble("chat.mentions.volume", 0.8D);
        double mentionPitch = config.getDouble("chat.mentions.pitch", 1.5D);
        boolean questionEnabled = config.getBoolean("chat.question.enabled", true);
        String questionPrefix = config.getString("chat.question.prefix", "?");
        // An empty or missing prefix falls back to `?`.
        if (questionPrefix == null || questionPrefix.isEmpty()) questionPrefix = "?";
        String questionFormat = config.getString("chat.question.format", "&e[Question] &r<prefix><display_name>&f: <message>");
        boolean urlsRequirePerm = config.getBoolean("chat.urls.enabled", true);
        // `Map.copyOf` makes groups and channels immutable and does not keep insertion order. A
        // non-finite or negative volume becomes 0.8, and a pitch outside [0.5, 2.0] becomes 1.5,
        // so 3.0 gives 1.5.
        return new ChatSettings(config.getBoolean("modules.chat", true), config.getBoolean("enable-chat-formatting", true),
                config.getBoolean("chat.channels.enabled", true), format, Map.copyOf(groups), Map.copyOf(channels), def, staff, clear,
                bounded(config, "chat.replay-packets-per-tick", 64, 1, 256),
                bounded(config, "chat.max-message-length", 512, 1, 4096),
                bounded(config, "nickname.max-length", 32, 1, 64),
                config.getBoolean("nickname.animate-tab", false),
                bounded(config, "nickname.updates-per-tick", 16, 1, 64),
                mentionsEnabled,
                mentionColor == null ? "&e" : mentionColor,
                mentionSound == null ? "" : mentionSound,
                Double.isFinite(mentionVolume) && mentionVolume >= 0D ? mentionVolume : 0.8D,
                (Double.isFinite(mentionPitch) && mentionPitch >= 0.5D && mentionPitch <= 2.0D) ? mentionPitch : 1.5D,
                questionEnabled,
                questionPrefix,
                questionFormat == null ? "&e[Question] &r<prefix><display_name>&f: <message>" : questionFormat,
                urlsRequirePerm);
    }

    // Built-in labels resolve to the default and staff channels before configured ids and aliases are checked.
    public static final Set<String> GLOBAL_LABELS = Set.of("g", "global", "shout");
    public static final Set<String> STAFF_LABELS = Set.of("a", "ac", "amsg", "staffchat");

    /**
     * Copies the aliases before adding the id, so the channel's own set is never modified; a
     * channel listing its id as an alias counts the label once.
     */
    private static Set<String> union(Set<String> aliases, String id) {
        HashSet<String> result = new HashSet<>(aliases); result.add(id); return result;
    }

    /**
     * Out-of-range values throw instead of being clamped. For example, a replay budget of 300
     * fails, while a missing key yields 64.
     */
    private static int bounded(ConfigurationSection c, String key, int fallback, int min, int max) {
        int value = c.getInt(key, fallback);
        if (value < min || value > max) throw new IllegalArgumentException("invalid " + key);
        return value;
    }

    /**
     * Returns null when nothing matches. The default, staff and local ids are always present after
     * `read`, so the three built-in label lookups find a channel.
     */
    public Channel resolve(String label) {
        // Only the label is lowercased; ids and aliases are compared exactly as stored.
        String normalized = label.toLowerCase(Locale.ROOT);
        if (GLOBAL_LABELS.contains(normalized)) return channels.get(defaultChannel);
        if (STAFF_LABELS.contains(normalized)) return channels.get(staffChannel);
        if (Set.of("l", "local").contains(normalized)) return channels.get("local");
        // The uniqueness check in `read` leaves at most one channel per label, so `findFirst` does
        // not depend on map order.
        return channels.values().stream()
                .filter(c -> c.id().equals(normalized) || c.aliases().contains(normalized))
                .findFirst().orElse(null);
    }
}
