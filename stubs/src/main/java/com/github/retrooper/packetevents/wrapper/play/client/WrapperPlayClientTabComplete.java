// Stand-in for PacketEvents (com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientTabComplete): a client's request for completions of what it has typed.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.Optional;

public class WrapperPlayClientTabComplete extends PacketWrapper<WrapperPlayClientTabComplete> {

    private Integer transactionId;
    private String text;

    public WrapperPlayClientTabComplete(PacketReceiveEvent event) {
        super(PacketType.Play.Client.TAB_COMPLETE);
        // Copies the event's carried wrapper instead of decoding bytes as PacketEvents does.
        WrapperPlayClientTabComplete source = read(event, this, WrapperPlayClientTabComplete.class);
        this.transactionId = source.transactionId;
        this.text = source.text;
    }

    public WrapperPlayClientTabComplete(Integer transactionId, String text) {
        super(PacketType.Play.Client.TAB_COMPLETE);
        this.transactionId = transactionId;
        this.text = text;
    }

    public Optional<Integer> getTransactionId() {
        return Optional.ofNullable(transactionId);
    }

    public String getText() {
        return text;
    }
}
