/*
 * Tests the staff feeds against a local HTTP server that records each posted body by request path,
 * and against DiscordSRV's main text channel. The before-each hook starts that server on a free
 * port and hook builds webhook URLs for it; each test then rewrites the config to point feeds
 * there before HostRun starts. The reports path answers its first request with a 429 and a
 * retry_after, so the retry shows up as a second identical body. Posts arrive asynchronously, so
 * await polls before the assertions read the recorded bodies.
 */
package codes.castled.allium.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import codes.castled.allium.HostRun;
import com.sun.net.httpserver.HttpServer;
import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Staff feeds: posts to a Discord webhook (a local HTTP server) or to a DiscordSRV channel. */
class StaffFeedsTest {
    @TempDir
    Path server;

    /**
     * Created anew before each test and stopped after it, so each test gets its own port.
     */
    private HttpServer http;
    /**
     * Concurrent map and copy-on-write lists because the server's handler thread adds bodies while
     * the test thread reads them.
     */
    private final Map<String, List<String>> posts = new ConcurrentHashMap<>();
    /** The reports hook answers its first post with a rate limit. */
    private final AtomicInteger reportCalls = new AtomicInteger();

    @BeforeEach
    void startWebhooks() throws Exception {
        // Port 0 takes a free port; a backlog of 0 uses the system default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The body is recorded before the status is chosen, so a rate-limited attempt is
            // counted among the posts too.
            posts.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>()).add(body);
            // Only the first /reports request is limited; the counter lives for the whole test, so
            // every later one gets 204.
            if (path.equals("/reports") && reportCalls.incrementAndGet() == 1) {
                byte[] limited = "{\"retry_after\": 0.2}".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(429, limited.length);
                exchange.getResponseBody().write(limited);
            } else {
                // A length of -1 sends no response body.
                exchange.sendResponseHeaders(204, -1);
            }
            exchange.close();
        });
        http.start();
    }

    @AfterEach
    void stopWebhooks() {
        http.stop(0);
    }

    private String hook(String name) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + name;
    }

    private List<String> posted(String path) {
        // Unknown paths give an empty list, so size and isEmpty checks work before any post
        // arrives.
        return posts.getOrDefault("/" + path, List.of());
    }

    private static void await(HostRun run, BooleanSupplier done) {
        // Stops as soon as done holds, or after 50 waits of 0.1 s; it never fails itself, the
        // assertions that follow do.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            run.lines("wait 0.1");
        }
    }

    @Test
    void moderationAndReportsGoToTheirWebhooksWithMentionsFiltersAndARetry() throws Exception {
        // replaceFirst hits the first feed whose webhook is empty and is followed by an actions
        // list, which the warnings show is moderation; it adds a role mention plus the invalid
        // staff, and the actions kick and the unknown bogus. Escalations gets a plain http URL.
        HostRun.writeConfig(server, text -> text
                .replace("discord:\n  server-name: ''", "discord:\n  server-name: Test Server")
                .replaceFirst("webhook: ''\n      mentions: \\[\\]\n      # The moderation actions posted to this feed.\n      actions:\n(      - \\w+\n)+",
                        "webhook: " + hook("moderation") + "\n      mentions: ['<@&123456789012345678>', staff]\n"
                                + "      actions: [kick, bogus]\n")
                .replace("    reports:\n      channel: ''\n      webhook: ''", "    reports:\n      channel: ''\n      webhook: " + hook("reports"))
                .replace("    escalations:\n      channel: ''\n      webhook: ''", "    escalations:\n      channel: ''\n      webhook: http://example.com/hook"));
        try (HostRun run = HostRun.start(server)) {
            List<String> logs = run.logs();
            // Each bad setting is dropped with a warning instead of stopping the start.
            assertTrue(logs.contains("WARNING [Allium] discord.channels.moderation.mentions: 'staff' is not a role ID; it is left out."), String.join("\n", logs));
            assertTrue(logs.contains("WARNING [Allium] discord.channels.moderation.actions: 'bogus' is not one of ban, tempban, ipban, unban, mute, unmute, kick, warn, jail, unjail, freeze, unfreeze."));
            assertTrue(logs.contains("WARNING [Allium] discord.channels.escalations.webhook is not an https URL; the feed's webhook is off."));

            // The mute is not among the configured actions; the one-second wait gives it time to
            // post before the kick if it wrongly would.
            run.lines("join Sam", "op Sam", "join Bob", "perm Bob allium.report",
                    "Sam: /mute Bob 5m spam", "wait 1", "Sam: /kick Bob being rude");
            await(run, () -> !posted("moderation").isEmpty());
            assertEquals(1, posted("moderation").size(), String.join("\n", run.host.transcript()));
            String kick = posted("moderation").get(0);
            // The role mention goes in content, and allowed_mentions lists only that role with
            // parse empty, so nothing else in the message can ping.
            assertTrue(kick.startsWith("{\"username\":\"Allium\",\"content\":\"<@&123456789012345678>\",\"embeds\":[{\"title\":\"Kicked: Bob\""), kick);
            assertTrue(kick.contains("{\"name\":\"Reason\",\"value\":\"being rude\",\"inline\":false}"), kick);
            assertTrue(kick.contains("\"footer\":{\"text\":\"Test Server\"}"), kick);
            assertTrue(kick.endsWith("\"allowed_mentions\":{\"parse\":[],\"roles\":[\"123456789012345678\"]}}"), kick);

            // Bob joins again because the kick removed him.
            run.lines("join Bob", "Bob: /report Sam stole my diamonds");
            await(run, () -> posted("reports").size() == 2);
            assertEquals(2, posted("reports").size());
            // Two equal bodies: the attempt answered with 429 and the retry made after it.
            assertEquals(posted("reports").get(0), posted("reports").get(1));
            assertTrue(posted("reports").get(0).contains("\"title\":\"Report: Sam\",\"color\""));
            assertTrue(posted("reports").get(0).contains("\"description\":\"stole my diamonds\""));
            // The mute was not among the actions posted, and nothing went anywhere else.
            assertEquals(1, posted("moderation").size());
            // The http escalations URL was switched off, so only these two paths ever received
            // posts.
            assertEquals(List.of("/moderation", "/reports"), posts.keySet().stream().sorted().toList());
        }
    }

    @Test
    void aDiscordSrvChannelTakesThePostAndAnUnknownChannelFallsBackToTheWebhook() throws Exception {
        // The first empty channel/webhook pair, moderation, gets an unknown channel plus a
        // webhook; reports names the DiscordSRV channel global.
        HostRun.writeConfig(server, text -> text
                .replaceFirst("channel: ''\n      webhook: ''", "channel: nosuch\n      webhook: " + hook("moderation"))
                .replace("    reports:\n      channel: ''", "    reports:\n      channel: global"));
        try (HostRun run = HostRun.start(server, "DiscordSRV")) {
            run.lines("join Sam", "op Sam", "join Bob", "perm Bob allium.report",
                    "Bob: /report Sam stole my diamonds", "Sam: /kick Bob being rude");
            await(run, () -> !posted("moderation").isEmpty());
            assertTrue(posted("moderation").get(0).contains("\"title\":\"Kicked: Bob\""));

            // The test reads the main text channel as the one configured as global.
            TextChannel global = DiscordSRV.getPlugin().getMainTextChannel();
            await(run, () -> !global.getMessages().isEmpty());
            List<MessageEmbed> embeds = global.getMessages().stream()
                    .flatMap(message -> message.getEmbeds().stream()).toList();
            // Exactly one embed, the report; the kick fell back to the webhook and did not come
            // here.
            assertEquals(1, embeds.size());
            assertEquals("Report: Sam", embeds.get(0).getTitle());
            assertEquals("stole my diamonds", embeds.get(0).getDescription());
            // The first field carries the reporter's name.
            assertEquals("Bob", embeds.get(0).getFields().get(0).getValue());
        }
    }

    @Test
    void aRateLimitedPostWaitsWhatDiscordAsksWithinLimits() {
        // retryAfter turns a 429 body into milliseconds: no body or no retry_after gives 2000,
        // otherwise seconds times 1000 held between 1000 and 10000, so 0.2 becomes 1000, 1.5 stays
        // 1500 and 30 becomes 10000.
        assertEquals(2_000L, StaffFeeds.retryAfter(null));
        assertEquals(2_000L, StaffFeeds.retryAfter("{\"message\":\"slow down\"}"));
        assertEquals(1_000L, StaffFeeds.retryAfter("{\"retry_after\": 0.2}"));
        assertEquals(1_500L, StaffFeeds.retryAfter("{\"retry_after\":1.5,\"global\":false}"));
        assertEquals(10_000L, StaffFeeds.retryAfter("{\"retry_after\": 30}"));
    }
}
