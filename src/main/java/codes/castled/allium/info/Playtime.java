package codes.castled.allium.info;

import codes.castled.allium.PluginStart;
import codes.castled.allium.module.PlayerInfoModule;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.OptionalLong;
import java.util.UUID;

import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/** The playtime source used by the info commands and placeholders. */
public final class Playtime {

    private Playtime() {
    }

    /** Whole seconds the online player has played. */
    public static long seconds(Player player) {
        // The statistic counts ticks; dividing by 20 ticks per second and truncating gives whole
        // seconds, so 1210 ticks is 60.
        return player.getStatistic(Statistic.PLAY_ONE_MINUTE) / 20L;
    }

    /**
     * Seconds played by an offline player, read from the world's statistics
     * file. Empty when there is no statistics file.
     */
    public static OptionalLong offlineSeconds(Path worldFolder, UUID player) throws IOException {
        // The statistics file is named after the UUID in its standard hyphenated form.
        Path file = worldFolder.resolve("stats").resolve(player + ".json");
        if (!Files.isRegularFile(file)) {
            return OptionalLong.empty();
        }
        return OptionalLong.of(statSeconds(Files.readString(file)));
    }

    /** Pulls the playtime-ticks stat out of a statistics file's content. */
    static long statSeconds(String json) {
        JsonElement root = JsonParser.parseString(json);
        if (!root.isJsonObject()) {
            // Content that parses to something other than an object counts as zero; malformed JSON
            // is not caught here.
            return 0L;
        }
        JsonObject stats = root.getAsJsonObject().getAsJsonObject("stats");
        JsonObject custom = stats == null ? null : stats.getAsJsonObject("minecraft:custom");
        if (custom == null) {
            return 0L;
        }
        // The first key found is used, play_time before play_one_minute; both hold ticks.
        for (String key : new String[]{"minecraft:play_time", "minecraft:play_one_minute"}) {
            if (custom.has(key)) {
                return custom.get(key).getAsLong() / 20L;
            }
        }
        return 0L;
    }

    /** First-joined time in millis. */
    public static long firstJoin(PluginStart plugin, Player player) {
        // The stored first join is used when the info module is loaded and enabled and its record
        // is positive; otherwise the server's own first-played time is used.
        if (plugin.getModuleManager() != null
                && plugin.getModuleManager().getModule("info")
                instanceof PlayerInfoModule info && info.isEnabled() && info.info() != null) {
            long recorded = info.info().firstJoin(player.getUniqueId());
            if (recorded > 0L) {
                return recorded;
            }
        }
        return player.getFirstPlayed();
    }

    /** A millis timestamp as a date. */
    public static String date(PluginStart plugin, long epochMillis) {
        // Zero or a negative time, the not-recorded case, gives an empty string instead of a date
        // near the epoch.
        if (epochMillis <= 0L) {
            return "";
        }
        return formatter(plugin.getConfig().getString("playtime.date-format", "MMM d, yyyy"))
                .format(Instant.ofEpochMilli(epochMillis));
    }

    /** Falls back to {@code MMM d, yyyy} for a missing or malformed pattern. */
    static DateTimeFormatter formatter(@Nullable String pattern) {
        try {
            // The pattern is rendered in English and the server's default time zone.
            return DateTimeFormatter.ofPattern(
                            pattern == null || pattern.isBlank() ? "MMM d, yyyy" : pattern, Locale.ENGLISH)
                    .withZone(ZoneId.systemDefault());
        } catch (IllegalArgumentException invalid) {
            return DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.ENGLISH)
                    .withZone(ZoneId.systemDefault());
        }
    }
}
