// Stand-in for PacketEvents (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerOpenSignEditor): opens the sign editor for the sign at a position on the client.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public class WrapperPlayServerOpenSignEditor extends PacketWrapper<WrapperPlayServerOpenSignEditor> {

    private final Vector3i position;
    private final boolean frontText;

    public WrapperPlayServerOpenSignEditor(Vector3i position, boolean isFrontText) {
        super(PacketType.Play.Server.OPEN_SIGN_EDITOR);
        this.position = position;
        this.frontText = isFrontText;
    }
}
