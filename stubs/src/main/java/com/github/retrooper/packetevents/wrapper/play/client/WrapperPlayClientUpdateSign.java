// Stand-in for PacketEvents (com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientUpdateSign): the lines a client sends back when its sign editor closes.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayClientUpdateSign extends PacketWrapper<WrapperPlayClientUpdateSign> {

    private final Vector3i blockPosition;
    private final boolean frontText;
    private final String[] textLines;

    public WrapperPlayClientUpdateSign(PacketReceiveEvent event) {
        super(PacketType.Play.Client.UPDATE_SIGN);
        // Copies from the event's carried wrapper, not from bytes as in PacketEvents; the lines
        // are cloned, so editing them leaves the carried packet unchanged.
        WrapperPlayClientUpdateSign source = read(event, this, WrapperPlayClientUpdateSign.class);
        this.blockPosition = source.blockPosition;
        this.frontText = source.frontText;
        this.textLines = source.textLines.clone();
    }

    public WrapperPlayClientUpdateSign(Vector3i blockPosition, boolean isFrontText, String[] textLines) {
        super(PacketType.Play.Client.UPDATE_SIGN);
        this.blockPosition = blockPosition;
        this.frontText = isFrontText;
        this.textLines = textLines.clone();
    }

    public Vector3i getBlockPosition() {
        return blockPosition;
    }

    public String[] getTextLines() {
        return textLines;
    }
}
