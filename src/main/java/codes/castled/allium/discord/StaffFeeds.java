/*
 * Sends staff-activity posts to Discord, one feed at a time. reload() reads the routes from the
 * plugin config and records whether a DiscordSRV path exists. moderation() decides which feed a
 * notice goes to, and post() tries DiscordSRV before the feed's webhook. send() posts the JSON
 * asynchronously through one lazily built HttpClient and retries a single time after an HTTP 429.
 * Failures reach the log through warn(), which logs at most once a minute for each feed.
 */
package codes.castled.allium.discord;

import codes.castled.allium.PluginStart;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * The staff-activity feeds. Every post goes to the feed's DiscordSRV channel when DiscordSRV is
 * running and knows that channel, and otherwise through the feed's webhook, with raw Discord
 * embeds. Moderation, notes, reports and escalations are configured and routed independently.
 */
public final class StaffFeeds {

    /**
     * Takes the first retry_after number from a 429 body, which is in seconds and may be a
     * decimal.
     */
    private static final Pattern RETRY_AFTER =
            Pattern.compile("\"retry_after\"\\s*:\\s*([0-9.]+)");
    private static final long WARN_EVERY_MILLIS = 60_000L;

    private final PluginStart plugin;
    /**
     * Holds the last warning time for each feed key; it is concurrent because warn runs from HTTP
     * completion callbacks.
     */
    private final Map<String, Long> warned = new ConcurrentHashMap<>();
    /**
     * Both fields are volatile so that a reload's swap is seen by threads that are sending.
     */
    private volatile DiscordFeeds settings;
    private volatile @Nullable DiscordSrvRoute discordSrv;
    /**
     * Only client() reads or sets this, and client() is synchronized.
     */
    private @Nullable HttpClient http;

    public StaffFeeds(PluginStart plugin) {
        this.plugin = plugin;
        // Calling reload here means settings is never null when the first post arrives.
        reload();
    }

    /** Re-reads the routes and notices which send path is available. */
    public void reload() {
        this.settings = DiscordFeeds.read(plugin.getConfig(), plugin.logger()::warning);
        DiscordSrvRoute route = null;
        // A DiscordSRV that is installed but disabled still leaves discordSrv null.
        try {
            if (plugin.getServer().getPluginManager().isPluginEnabled("DiscordSRV"))
                route = new DiscordSrvRoute();
        } catch (LinkageError incompatible) {
            // An incompatible DiscordSRV leaves the feeds on their webhooks.
            plugin.logger().warning("DiscordSRV is installed but its API could not be loaded;"
                    + " staff feeds use their webhooks: " + incompatible);
        }
        this.discordSrv = route;
    }

    public DiscordFeeds settings() {
        return settings;
    }

    /** True when the moderation feed posts this action. */
    public boolean posts(String action) {
        DiscordFeeds.Route route = settings.route(DiscordFeeds.Feed.MODERATION);
        return route.enabled() && route.posts(action);
    }

    /** Routes a moderation notice to its feed; notes go to the notes feed. */
    public void moderation(StaffPosts.Notice notice) {
        // The exact "note" action is checked before the moderation action filter, so notes ignore
        // the actions list.
        if ("note".equals(notice.action())) {
            post(DiscordFeeds.Feed.NOTES, StaffPosts.note(notice.staff(), notice.player(),
                    notice.reason() == null ? "" : notice.reason(), Instant.now()));
        } else if (posts(notice.action())) {
            post(DiscordFeeds.Feed.MODERATION, StaffPosts.moderation(notice, Instant.now()));
        }
    }

    /** Routes the post to the feed's channel through DiscordSRV, falling back to the webhook. */
    public void post(DiscordFeeds.Feed feed, StaffPost post) {
        // Reading settings once keeps a reload that happens mid-post from mixing two
        // configurations.
        DiscordFeeds current = settings;
        DiscordFeeds.Route route = current.route(feed);
        if (!route.enabled()) return;
        String footer = current.serverName().isEmpty() ? null : current.serverName();

        DiscordSrvRoute bot = discordSrv;
        // A true from send returns here even if the queued send later fails; false falls through
        // to the webhook.
        if (!route.channel().isEmpty() && bot != null
                && bot.send(route.channel(), post, footer, route.mentions(),
                        reason -> warn(feed, "DiscordSRV could not post it: " + reason))) return;

        if (!route.webhook().isEmpty()) {
            send(feed, route.webhook(), post.webhookPayload(
                    current.webhookName(), current.webhookAvatar(), footer, route.mentions()), true);
        } else {
            // The warning tells apart a server with no DiscordSRV from one with an unconnected or
            // unknown channel.
            warn(feed, bot == null
                    ? "DiscordSRV is not running and the feed has no webhook"
                    : "DiscordSRV is not connected or has no channel '" + route.channel()
                            + "', and the feed has no webhook");
        }
    }

    private void send(DiscordFeeds.Feed feed, String url, String body, boolean retry) {
        HttpRequest request;
        try {
            request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "Allium (Minecraft server plugin)")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
        } catch (IllegalArgumentException invalid) {
            warn(feed, "its webhook URL is invalid");
            return;
        }
        // The completion runs off the caller's thread, so nothing here blocks the server.
        client().sendAsync(request, HttpResponse.BodyHandlers.ofString()).whenComplete((response, error) -> {
            if (error != null) {
                warn(feed, "the webhook could not be reached: " + error.getMessage());
                return;
            }
            int status = response.statusCode();
            // The retried send passes false, so a second 429 is logged as HTTP 429 and not retried
            // again.
            if (status == 429 && retry) {
                plugin.getScheduler().runAsyncLater(
                        () -> send(feed, url, body, false), retryAfter(response.body()));
            } else if (status < 200 || status >= 300) {
                warn(feed, "the webhook answered HTTP " + status);
            }
        });
    }

    private synchronized HttpClient client() {
        if (http == null) {
            // Redirects are never followed, so a 3xx response falls into the non-2xx warning.
            http = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(10))
                    .followRedirects(HttpClient.Redirect.NEVER)
                    .build();
        }
        return http;
    }

    /** Discord's requested delay from a rate-limited response, floored and capped, defaulting to two seconds. */
    static long retryAfter(@Nullable String body) {
        if (body != null) {
            Matcher m = RETRY_AFTER.matcher(body);
            if (m.find()) {
                try {
                    // For example, 0.35 gives 350 ms, raised to 1000; 2.5 gives 2500; 42 gives
                    // 42000, capped at 10000.
                    return Math.max(1_000L, Math.min(10_000L, (long) (Double.parseDouble(m.group(1)) * 1_000)));
                } catch (NumberFormatException ignored) { }
            }
        }
        // This is used when the body is null, has no retry_after, or holds an unparsable number.
        return 2_000L;
    }

    private void warn(DiscordFeeds.Feed feed, String reason) {
        long now = System.currentTimeMillis();
        Long last = warned.get(feed.key());
        // A post dropped within 60 seconds of this feed's last warning is not logged.
        if (last != null && now - last < WARN_EVERY_MILLIS) return;
        warned.put(feed.key(), now);
        plugin.logger().warning("Discord " + feed.key() + " feed: a post was dropped because "
                + reason + ".");
    }
}
