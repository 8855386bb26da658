// Stand-in for PacketEvents (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDeclareCommands): the command tree sent to a client.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.chat.Node;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.ArrayList;
import java.util.List;

public class WrapperPlayServerDeclareCommands extends PacketWrapper<WrapperPlayServerDeclareCommands> {

    private List<Node> nodes;
    private int rootIndex;

    public WrapperPlayServerDeclareCommands(PacketSendEvent event) {
        super(PacketType.Play.Server.DECLARE_COMMANDS);
        WrapperPlayServerDeclareCommands source = read(event, this, WrapperPlayServerDeclareCommands.class);
        // The list is new, but its Node objects are the carried packet's own, so setFlags on one
        // changes that packet too; PacketEvents decodes fresh nodes.
        this.nodes = new ArrayList<>(source.nodes);
        this.rootIndex = source.rootIndex;
    }

    public WrapperPlayServerDeclareCommands(List<Node> nodes, int rootIndex) {
        super(PacketType.Play.Server.DECLARE_COMMANDS);
        this.nodes = nodes;
        this.rootIndex = rootIndex;
    }

    public List<Node> getNodes() {
        return nodes;
    }

    public void setNodes(List<Node> nodes) {
        this.nodes = nodes;
    }

    public int getRootIndex() {
        return rootIndex;
    }

    public void setRootIndex(int rootIndex) {
        this.rootIndex = rootIndex;
    }
}
