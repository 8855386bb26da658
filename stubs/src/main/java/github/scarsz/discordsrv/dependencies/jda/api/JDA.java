// Stand-in for DiscordSRV's shaded JDA (github.scarsz.discordsrv.dependencies.jda.api.JDA): an in-memory Discord guild (channels, roles, users) whose HTTP client serves channel webhooks.
package github.scarsz.discordsrv.dependencies.jda.api;

import github.scarsz.discordsrv.dependencies.jda.api.entities.Role;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import github.scarsz.discordsrv.dependencies.jda.api.entities.User;
import github.scarsz.discordsrv.dependencies.jda.api.events.message.guild.GuildMessageDeleteEvent;
import github.scarsz.discordsrv.dependencies.jda.api.hooks.ListenerAdapter;
import github.scarsz.discordsrv.dependencies.json.JSONObject;
import github.scarsz.discordsrv.dependencies.okhttp3.OkHttpClient;
import github.scarsz.discordsrv.dependencies.okhttp3.Request;
import github.scarsz.discordsrv.dependencies.okhttp3.Response;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class JDA {

    /** Where the in-memory Discord's webhooks live: {base}{channelId}/token[/messages/{id}]. */
    public static final String WEBHOOK_BASE = "https://discord.invalid/api/webhooks/";

    /**
     * Ids count up one by one from this start, unlike Discord's time-based snowflakes.
     */
    private final AtomicLong ids = new AtomicLong(100_000_000_000_000_000L);
    private final Map<String, TextChannel> channels = new ConcurrentHashMap<>();
    private final Map<String, Role> roles = new ConcurrentHashMap<>();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final List<Object> listeners = new CopyOnWriteArrayList<>();
    private final OkHttpClient httpClient = new OkHttpClient(this::serve);

    /**
     * A null or non-numeric id gives null here; JDA parses the id as a snowflake and throws on
     * such input.
     */
    public TextChannel getTextChannelById(String id) {
        return id == null ? null : channels.get(id);
    }

    public Role getRoleById(String id) {
        return id == null ? null : roles.get(id);
    }

    public User getUserById(String id) {
        return id == null ? null : users.get(id);
    }

    /**
     * Accepts any object, and only ListenerAdapter instances ever get events; JDA's default event
     * manager throws IllegalArgumentException for a listener that is not an EventListener.
     */
    public void addEventListener(Object... added) {
        listeners.addAll(List.of(added));
    }

    public void removeEventListener(Object... removed) {
        listeners.removeAll(List.of(removed));
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public TextChannel addTextChannel(String name) {
        TextChannel channel = new TextChannel(this, nextId(), name);
        channels.put(channel.getId(), channel);
        return channel;
    }

    public User addUser(String name, boolean bot) {
        User user = new User(nextId(), name, bot);
        users.put(user.getId(), user);
        return user;
    }

    public String nextId() {
        return Long.toString(ids.incrementAndGet());
    }

    /** Tells the listeners that a message is gone. */
    public void messageDeleted(TextChannel channel, String messageId) {
        GuildMessageDeleteEvent event = new GuildMessageDeleteEvent(channel, messageId);
        for (Object listener : listeners) {
            if (listener instanceof ListenerAdapter adapter) {
                adapter.onGuildMessageDelete(event);
            }
        }
    }

    /** Discord's webhook endpoints: POST posts a message (answering it as JSON with ?wait=true), DELETE removes one. */
    private Response serve(Request request) {
        String url = request.url();
        if (!url.startsWith(WEBHOOK_BASE)) {
            return new Response(404, "{\"message\":\"Unknown\"}");
        }
        String path = url.substring(WEBHOOK_BASE.length());
        String query = "";
        int q = path.indexOf('?');
        if (q >= 0) {
            query = path.substring(q + 1);
            path = path.substring(0, q);
        }
        String[] parts = path.split("/");
        TextChannel channel = parts.length >= 2 ? channels.get(parts[0]) : null;
        if (channel == null || !"token".equals(parts[1])) {
            return new Response(404, "{\"message\":\"Unknown Webhook\"}");
        }
        if ("POST".equals(request.method()) && parts.length == 2 && request.body() != null) {
            JSONObject body = new JSONObject(request.body().content());
            // Reads only username and content from the body; Discord would also post its embeds
            // and honour fields such as avatar_url.
            User author = new User(nextId(), body.optString("username", "Webhook"), true);
            var message = channel.post(author, body.optString("content", ""), List.of(), true);
            if (!query.contains("wait=true")) {
                return new Response(204, null);
            }
            return new Response(200, new JSONObject().put("id", message.getId())
                    .put("channel_id", channel.getId()).put("content", message.getContentDisplay()).toString());
        }
        if ("DELETE".equals(request.method()) && parts.length == 4 && "messages".equals(parts[2])) {
            return channel.remove(parts[3]) ? new Response(204, null) : new Response(404, "{\"message\":\"Unknown Message\"}");
        }
        return new Response(405, "{\"message\":\"Method Not Allowed\"}");
    }
}
