package codes.castled.allium.discord;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.Nullable;

/**
 * What the staff-activity feeds do and where they go: moderation, notes, reports and
 * escalations, each its own {@code discord.channels} section with a channel, a webhook, role
 * mentions and, for moderation actions, which ones to post.
 */
public record DiscordFeeds(
        String serverName, String webhookName, String webhookAvatar,
        Map<Feed, Route> routes) {

    /** Everything the feature posts, each with its own route. */
    public enum Feed {
        MODERATION("moderation"), NOTES("notes"), REPORTS("reports"), ESCALATIONS("escalations");
        private final String key;
        Feed(String key) { this.key = key; }
        public String key() { return key; }
    }

    /**
     * The only action names the moderation feed accepts; configured actions outside this list are
     * dropped with a warning, and the whole list is used when none is configured.
     */
    public static final List<String> MODERATION_ACTIONS = List.of(
            "ban", "tempban", "ipban", "unban", "mute", "unmute",
            "kick", "warn", "jail", "unjail", "freeze", "unfreeze");

    /** One feed's destinations. Empty strings and empty lists mean "unset". */
    public record Route(String channel, String webhook, List<String> mentions, Set<String> actions) {
        /**
         * Copies make a route immutable, so a route read once can be shared across threads after a
         * reload.
         */
        public Route {
            mentions = List.copyOf(mentions);
            actions = Set.copyOf(actions);
        }

        /** True when anything will receive the feed. */
        public boolean enabled() {
            // Mentions and actions alone never enable a feed; it needs a channel or a webhook to
            // post to.
            return !channel.isEmpty() || !webhook.isEmpty();
        }

        /** True when the feed posts this moderation action. Only moderation filters by action. */
        public boolean posts(String action) {
            // Actions are stored lower-cased by read, so the lookup lower-cases too; "BAN" matches
            // "ban".
            return actions.contains(action.toLowerCase(Locale.ROOT));
        }

        /**
         * The route for a feed with no entry in the map, which is never enabled.
         */
        static final Route OFF = new Route("", "", List.of(), Set.of());
    }

    public DiscordFeeds {
        // An EnumMap copy keeps iteration in Feed order and detaches the record from the caller's
        // map.
        routes = Collections.unmodifiableMap(new EnumMap<>(routes));
    }

    public Route route(Feed feed) {
        return routes.getOrDefault(feed, Route.OFF);
    }

    /** The feeds' settings, read from {@code discord}, reporting bad values through {@code warn}. */
    public static DiscordFeeds read(ConfigurationSection root, Consumer<String> warn) {
        ConfigurationSection discord = root.getConfigurationSection("discord");
        // A blank or missing discord.server-name falls back to the top-level server-name, then to
        // an empty string.
        String serverName = string(discord, "server-name", root.getString("server-name", ""));
        String webhookName = string(discord, "webhook-name",
                discord == null ? "Allium" : discord.getString("bot_name", "Allium"));
        String webhookAvatar = string(discord, "webhook-avatar",
                discord == null ? "" : discord.getString("bot_avatar", ""));

        Map<Feed, Route> routes = new EnumMap<>(Feed.class);
        ConfigurationSection channels = discord == null ? null : discord.getConfigurationSection("channels");
        for (Feed feed : Feed.values()) {
            ConfigurationSection section = channels == null ? null : channels.getConfigurationSection(feed.key());
            String channel = section == null ? "" : section.getString("channel", "").trim();
            String webhook = section == null ? "" : section.getString("webhook", "").trim();
            List<String> mentions = section == null ? List.of() : section.getStringList("mentions");

            // Escalations fall back to discord.escalate_webhook and discord.escalate_mentions
            // when their own section leaves them unset.
            if (feed == Feed.ESCALATIONS && discord != null) {
                if (webhook.isEmpty()) {
                    webhook = discord.getString("escalate_webhook", "").trim();
                }
                if (mentions.isEmpty()) {
                    mentions = discord.getStringList("escalate_mentions");
                }
            }
            // Validation runs after the escalation fallback so an inherited webhook is checked
            // like a configured one.
            webhook = webhook(feed, webhook, warn);

            // Only role snowflake IDs are kept, written plain or as <@&id>.
            List<String> roles = new ArrayList<>();
            for (String raw : mentions) {
                // Strips the role-mention wrapper, so "<@&123...>" and "123..." both become the
                // bare ID.
                String id = raw == null ? "" : raw.trim().replaceAll("^<@&|>$", "");
                if (StaffPost.isRoleId(id)) roles.add(id);
                else warn.accept("discord.channels." + feed.key() + ".mentions: '" + raw
                        + "' is not a role ID; it is left out.");
            }

            Set<String> actions = new LinkedHashSet<>();
            if (feed == Feed.MODERATION) {
                // A missing actions list means every moderation action; an empty list means none
                // are posted.
                List<String> listed = section != null && section.isList("actions")
                        ? section.getStringList("actions") : MODERATION_ACTIONS;
                for (String action : listed) {
                    String key = action == null ? "" : action.trim().toLowerCase(Locale.ROOT);
                    if (MODERATION_ACTIONS.contains(key)) actions.add(key);
                    else warn.accept("discord.channels.moderation.actions: '" + action
                            + "' is not one of " + String.join(", ", MODERATION_ACTIONS) + ".");
                }
            }
            routes.put(feed, new Route(channel, webhook, roles, actions));
        }
        // A blank name from every source still ends as "Allium", because Discord needs a webhook
        // username.
        return new DiscordFeeds(serverName, webhookName.isBlank() ? "Allium" : webhookName,
                webhookAvatar, routes);
    }

    /** Keeps only https webhooks, or http ones on the local host; anything else is dropped with a warning. */
    private static String webhook(Feed feed, String raw, Consumer<String> warn) {
        if (raw.isEmpty()) return "";
        try {
            URI uri = URI.create(raw);
            // URI.getHost keeps the brackets of an IPv6 literal, hence both "::1" and "[::1]" are
            // listed.
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            boolean local = host.equals("localhost") || host.equals("127.0.0.1")
                    || host.equals("::1") || host.equals("[::1]");
            if ("https".equalsIgnoreCase(uri.getScheme())
                    || ("http".equalsIgnoreCase(uri.getScheme()) && local)) return raw;
        } catch (IllegalArgumentException ignored) { }
        warn.accept("discord.channels." + feed.key() + ".webhook is not an https URL; the feed's webhook is off.");
        return "";
    }

    private static String string(@Nullable ConfigurationSection section, String key, @Nullable String fallback) {
        String value = section == null ? null : section.getString(key);
        // Returns the trimmed value, or the trimmed fallback when the value is null or blank;
        // never null.
        return value == null || value.isBlank() ? (fallback == null ? "" : fallback.trim()) : value.trim();
    }
}
