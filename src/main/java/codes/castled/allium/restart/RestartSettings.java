/*
 * Reads `autorestart.yml` into an immutable settings record and works out the next daily restart
 * time. `read` throws on a bad time zone, a bad time or a negative delay; `AutoRestart.reload`
 * catches these and keeps its old settings. `next` turns the configured times of day into the
 * earliest upcoming instant in the configured zone.
 */
package codes.castled.allium.restart;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/// Immutable auto-restart settings from `autorestart.yml`.
record RestartSettings(boolean enabled, ZoneId zone, List<LocalTime> times, List<String> preCommands,
        int commandDelay, Set<Integer> countdown, boolean save, boolean finalMessage,
        boolean relay, int discordWarning) {

    /**
     * Strict resolution makes a value such as 24:00 fail instead of being resolved.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("H:mm").withResolverStyle(ResolverStyle.STRICT);

    /**
     * Duplicate times are removed, and countdown marks become a set. Missing delays default to 30
     * and 60 seconds.
     */
    static RestartSettings read(ConfigurationSection config) {
        return new RestartSettings(config.getBoolean("enabled"),
            ZoneId.of(config.getString("timezone", "UTC")),
            config.getStringList("times").stream().map(t -> LocalTime.parse(t.strip(), TIME)).distinct().toList(),
            config.getStringList("pre-commands"), seconds(config, "command-delay", 30),
            Set.copyOf(config.getIntegerList("countdown-times")), config.getBoolean("save-before-restart", true),
            config.getBoolean("send-final-server-stopped-message", true), config.getBoolean("relay-to-discord", true),
            seconds(config, "discord-warning-seconds", 60));
    }

    /**
     * Zero is allowed; a negative value throws and names the key.
     */
    private static int seconds(ConfigurationSection config, String key, int fallback) {
        int value = config.getInt(key, fallback);
        if (value < 0) {
            throw new IllegalArgumentException(key + " must be nonnegative");
        }
        return value;
    }

    /**
     * Returns null when restarts are disabled or no times are set. Each time counts for today if
     * it is strictly later than now, otherwise for tomorrow, and the earliest wins. For example,
     * with times 4:00 and 16:00 at 10:00, today's 4:00 becomes tomorrow's 4:00 and 16:00 today is
     * chosen.
     */
    Instant next(Instant now) {
        if (!enabled || times.isEmpty()) {
            return null;
        }
        LocalDate date = now.atZone(zone).toLocalDate();
        return times.stream()
            .map(time -> {
                Instant next = date.atTime(time).atZone(zone).toInstant();
                return next.isAfter(now) ? next : date.plusDays(1).atTime(time).atZone(zone).toInstant();
            })
            .min(Instant::compareTo)
            .orElseThrow();
    }
}
