/*
 * Asks a Lunar client for its installed-mod list over the apollo:json channel and collects the
 * reply. It also reports mods listed in a client's handshake message. request sends one JSON
 * request per player, keeps a Pending entry keyed by player UUID, and schedules a timeout that
 * calls failure if that entry is still waiting. receive parses incoming payloads. Handshake mods
 * go straight to modGuard.reportedMods. Response pages are matched to the pending request by
 * session token and request id, stored by page number, and passed to success once every page has
 * arrived. quit and close drop pending entries, so their callbacks never fire.
 */
package codes.castled.allium.modguard;

import codes.castled.allium.scheduler.TaskScheduler;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Reads Lunar clients' installed mods over Apollo's JSON channel, with bounded payloads and pages. */
final class LunarWire implements AutoCloseable {
    /**
     * Traffic travels on apollo:json, while the presence of lunar:apollo shows that the client
     * offers Apollo.
     */
    static final String CHANNEL = "apollo:json";
    static final String OFFER = "lunar:apollo";
    static final String REQUEST = "type.googleapis.com/lunarclient.apollo.modsetting.v1.InstalledModsRequest";
    static final String HANDSHAKE = "lunarclient.apollo.player.v1.PlayerHandshakeMessage";
    static final String RESPONSE = "lunarclient.apollo.modsetting.v1.InstalledModsResponse";

    private final TaskScheduler scheduler;
    private final ModGuard modGuard;
    /**
     * Holds at most one outstanding request per player. A new request replaces the old entry, and
     * the old entry's timeout then finds a different entry and stays silent.
     */
    private final Map<UUID, Pending> pending = new HashMap<>();
    boolean enabled = true;
    /**
     * Not final, so code in this package can replace the send step. By default it sends on
     * apollo:json.
     */
    BiConsumer<Player, byte[]> sender;

    LunarWire(Plugin plugin, TaskScheduler scheduler, ModGuard modGuard) {
        this.scheduler = scheduler;
        this.modGuard = modGuard;
        sender = (player, data) -> player.sendPluginMessage(plugin, CHANNEL, data);
    }

    boolean offered(Player player) {
        ModGuardSession session = modGuard.session(player.getUniqueId());
        // The offer counts if it appears in the session's registered channels or in the player's
        // listening channels.
        return session != null && (session.channels.contains(OFFER)
                || player.getListeningPluginChannels().contains(OFFER));
    }

    void request(Player player, Consumer<List<Detection.Mod>> success,
                 Consumer<String> failure) {
        if (!enabled) {
            return;
        }
        ModGuardSession session = modGuard.session(player.getUniqueId());
        // Returns without calling either callback when there is no session, the player is offline
        // or an op, or Apollo was not offered.
        if (session == null || !player.isOnline() || player.isOp() || !offered(player)) {
            return;
        }
        Pending request = new Pending(session.token, success, failure);
        // Stored before sending. If the send throws, the entry is removed again and neither
        // callback runs.
        pending.put(session.uuid, request);
        JsonObject packet = new JsonObject();
        packet.addProperty("@type", REQUEST);
        packet.addProperty("request_id", request.id.toString());
        try {
            sender.accept(player, packet.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException send) {
            pending.remove(session.uuid, request);
            return;
        }
        // The timeout fails the request only if this exact entry is still pending. A completed,
        // replaced or quit request is ignored.
        scheduler.runOnServerLater(() -> {
            if (pending.remove(session.uuid, request)) {
                failure.accept("Lunar mod-list request timed out");
            }
        }, 10_000L);
    }

    void receive(Player player, byte[] bytes) {
        Pending request = pending.get(player.getUniqueId());
        ModGuardSession session = modGuard.session(player.getUniqueId());
        // Oversized payloads are dropped before they are decoded.
        if (session == null || player.isOp() || bytes.length > 131072) {
            return;
        }
        JsonObject packet;
        try {
            packet = JsonParser.parseString(Wire.utf8(bytes, 131072)).getAsJsonObject();
        } catch (Exception malformed) {
            return;
        }
        try {
            String type = packet.has("@type") ? packet.get("@type").getAsString() : "";
            // The prefix is stripped so that both the prefixed and the bare type forms compare
            // equal to HANDSHAKE and RESPONSE.
            if (type.startsWith("type.googleapis.com/")) {
                type = type.substring("type.googleapis.com/".length());
            }
            // Handshakes are handled whether or not a request is pending.
            if (HANDSHAKE.equals(type)) {
                if (packet.has("installed_mods")) {
                    List<Detection.Mod> mods = new ArrayList<>();
                    for (JsonElement element : packet.getAsJsonArray("installed_mods")) {
                        // The check runs before each add, so at most 513 mods are kept.
                        if (mods.size() > 512) {
                            break;
                        }
                        mods.add(mod(element.getAsJsonObject(), "LUNAR"));
                    }
                    modGuard.reportedMods(player, mods.stream().filter(m -> !m.id().isBlank()).toList(), "LUNAR_HANDSHAKE");
                }
                return;
            }
            // A response is accepted only for a pending request made during the player's current
            // session.
            if (request == null || !session.token.equals(request.session) || !RESPONSE.equals(type)) {
                return;
            }
            // A missing or non-string request_id throws, and the outer catch swallows it.
            if (!UUID.fromString(packet.get("request_id").getAsString()).equals(request.id)) {
                return;
            }
            int page = packet.has("page") ? packet.get("page").getAsInt() : 0;
            int total = packet.has("total_pages") ? packet.get("total_pages").getAsInt() : 1;
            // page defaults to 0 and total to 1. total must be 1 to 32, page must be in range and
            // not already stored, and total must match the first accepted page. For example, if
            // the first page says 3 pages, a later page claiming 4 is dropped.
            if (total < 1 || total > 32 || page < 0 || page >= total
                    || (request.count != -1 && request.count != total) || request.pages.containsKey(page)) {
                return;
            }
            List<Detection.Mod> entries = new ArrayList<>();
            if (packet.has("mod_groups")) {
                for (JsonElement element : packet.getAsJsonArray("mod_groups")) {
                    JsonObject group = element.getAsJsonObject();
                    // A group's type becomes the default kind for its mods, and a mod's own type
                    // overrides it in mod().
                    String kind = group.has("type") ? group.get("type").getAsString() : "LUNAR";
                    if (!group.has("mods")) {
                        continue;
                    }
                    JsonArray mods = group.getAsJsonArray("mods");
                    for (JsonElement mod : mods) {
                        // Caps a page at 513 entries across all its groups; once the cap is hit,
                        // later groups add nothing.
                        if (entries.size() > 512) {
                            break;
                        }
                        Detection.Mod read = mod(mod.getAsJsonObject(), kind);
                        if (!read.id().isBlank()) {
                            entries.add(read);
                        }
                    }
                }
            }
            // count is set only after the page has passed validation, so a rejected page cannot
            // fix the page total.
            request.count = total;
            request.pages.put(page, entries);
            // Pages are numbered 0 to total-1 without duplicates, so reaching total distinct pages
            // means all have arrived. The TreeMap joins them in page order.
            if (request.pages.size() == total) {
                pending.remove(session.uuid, request);
                List<Detection.Mod> all = new ArrayList<>();
                request.pages.values().forEach(all::addAll);
                request.success.accept(List.copyOf(all));
            }
        } catch (Exception malformed) {
            // Malformed Apollo traffic is ignored.
        }
    }

    /**
     * Missing fields become empty strings. A value that is not a string-like primitive throws, and
     * receive catches it.
     */
    private static Detection.Mod mod(JsonObject mod, String fallbackKind) {
        return new Detection.Mod(text(mod, "id"), text(mod, "name"), text(mod, "version"),
                mod.has("type") ? mod.get("type").getAsString() : fallbackKind);
    }

    private static String text(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsString() : "";
    }

    void quit(UUID id) {
        pending.remove(id);
    }

    @Override
    public void close() {
        pending.clear();
    }

    private static final class Pending {
        /**
         * Sent as request_id and compared against the same field in each reply.
         */
        final UUID id = UUID.randomUUID();
        final UUID session;
        final Consumer<List<Detection.Mod>> success;
        final Consumer<String> failure;
        /**
         * -1 until the first accepted page fixes the total page count.
         */
        int count = -1;
        final Map<Integer, List<Detection.Mod>> pages = new TreeMap<>();

        Pending(UUID session, Consumer<List<Detection.Mod>> success, Consumer<String> failure) {
            this.session = session;
            this.success = success;
            this.failure = failure;
        }
    }
}
