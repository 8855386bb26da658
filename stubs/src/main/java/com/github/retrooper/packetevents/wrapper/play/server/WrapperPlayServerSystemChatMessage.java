// Stand-in for PacketEvents (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSystemChatMessage): a system chat line (or action bar, when overlay) sent to a client, as component JSON.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerSystemChatMessage extends PacketWrapper<WrapperPlayServerSystemChatMessage> {

    private final boolean overlay;
    private String messageJson;

    public WrapperPlayServerSystemChatMessage(PacketSendEvent event) {
        super(PacketType.Play.Server.SYSTEM_CHAT_MESSAGE);
        // Copies the event's carried wrapper instead of decoding bytes as PacketEvents does.
        WrapperPlayServerSystemChatMessage source = read(event, this, WrapperPlayServerSystemChatMessage.class);
        this.overlay = source.overlay;
        this.messageJson = source.messageJson;
    }

    public WrapperPlayServerSystemChatMessage(boolean overlay, String messageJson) {
        super(PacketType.Play.Server.SYSTEM_CHAT_MESSAGE);
        this.overlay = overlay;
        this.messageJson = messageJson;
    }

    public boolean isOverlay() {
        return overlay;
    }

    public String getMessageJson() {
        return messageJson;
    }

    public void setMessageJson(String messageJson) {
        this.messageJson = messageJson;
    }
}
