/*
 * Watches outgoing system chat packets while the chat service owns chat, cancelling those whose
 * embedded message id has been deleted and giving untagged, non-blank ones a fresh id recorded in
 * the service history. The constructor registers the listener at highest priority and close
 * unregisters it, so each instance stays active until closed.
 */
package codes.castled.allium.chat;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketListenerAbstract;
import com.github.retrooper.packetevents.event.PacketListenerPriority;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSystemChatMessage;

import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.entity.Player;

/** Tags outgoing system chat packets and suppresses deleted ones. */
public final class ChatPacketMirror extends PacketListenerAbstract implements AutoCloseable {
    private final ChatService service;

    public ChatPacketMirror(ChatService service) {
        super(PacketListenerPriority.HIGHEST);
        this.service = service;
        PacketEvents.getAPI().getEventManager().registerListener(this);
    }

    @Override
    public void onPacketSend(PacketSendEvent event) {
        // Only non-cancelled system chat packets addressed to a Player are considered; overlay
        // packets are left alone below.
        if (!service.ownsChat() || event.isCancelled()
                || event.getPacketType() != PacketType.Play.Server.SYSTEM_CHAT_MESSAGE
                || !(event.getPlayer() instanceof Player player)) {
            return;
        }
        WrapperPlayServerSystemChatMessage packet = new WrapperPlayServerSystemChatMessage(event);
        if (packet.isOverlay()) {
            return;
        }
        String json = packet.getMessageJson();
        ChatIdentity.Metadata metadata = ChatIdentity.metadata(json);
        // Already tagged messages are never re-tagged; they are only dropped if their id was
        // deleted.
        if (metadata.id() != null) {
            if (service.deletedIdentity(metadata.id())) {
                event.setCancelled(true);
            }
            return;
        }
        // Replays, null JSON and payloads over 262144 characters pass through unchanged.
        if (metadata.replay() || json == null || json.length() > 262144) {
            return;
        }
        String plain = TextComponent.toPlainText(ComponentSerializer.parse(json));
        // Whitespace-only messages, such as the lines from ChatOutput.blank, stay untagged and
        // unrecorded.
        if (plain.codePoints().allMatch(c -> Character.isWhitespace(c) || Character.isSpaceChar(c))) {
            return;
        }

        // Untagged messages from other sources get an ID so they can be deleted later.
        String id = service.history().nextId();
        String tagged = ChatIdentity.tag(json, "allium:chat:id:" + id);
        // The nil UUID stands in for a sender that is not a player.
        UUID sentinel = new UUID(0L, 0L);
        // The entry holds only this player's tagged copy, since each recipient's packet is handled
        // separately and gets its own id.
        service.history().add(id, sentinel, "external", "external", System.currentTimeMillis(),
                Map.of(player.getUniqueId(), tagged));
        packet.setMessageJson(tagged);
        // Re-encoding is needed for the changed JSON to reach the client.
        event.markForReEncode(true);
    }

    @Override
    public void close() {
        PacketEvents.getAPI().getEventManager().unregisterListener(this);
    }
}
