// Stand-in for PacketEvents (com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerTabComplete): the completions the server answers a request with.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.List;
import java.util.Optional;

public class WrapperPlayServerTabComplete extends PacketWrapper<WrapperPlayServerTabComplete> {

    private Integer transactionId;
    private CommandRange commandRange;
    private List<CommandMatch> commandMatches;

    public WrapperPlayServerTabComplete(PacketSendEvent event) {
        super(PacketType.Play.Server.TAB_COMPLETE);
        WrapperPlayServerTabComplete source = read(event, this, WrapperPlayServerTabComplete.class);
        this.transactionId = source.transactionId;
        this.commandRange = source.commandRange;
        // The match list is shared with the carried packet, not copied, so editing it in place
        // changes that packet; PacketEvents decodes a new list.
        this.commandMatches = source.commandMatches;
    }

    public WrapperPlayServerTabComplete(Integer transactionId, CommandRange commandRange, List<CommandMatch> commandMatches) {
        super(PacketType.Play.Server.TAB_COMPLETE);
        this.transactionId = transactionId;
        this.commandRange = commandRange;
        this.commandMatches = commandMatches;
    }

    public Optional<Integer> getTransactionId() {
        return Optional.ofNullable(transactionId);
    }

    public Optional<CommandRange> getCommandRange() {
        return Optional.ofNullable(commandRange);
    }

    public List<CommandMatch> getCommandMatches() {
        return commandMatches;
    }

    public void setCommandMatches(List<CommandMatch> commandMatches) {
        this.commandMatches = commandMatches;
    }

    /** The part of the typed text the completions replace. */
    public static class CommandRange {

        private final int begin;
        private final int length;

        public CommandRange(int begin, int length) {
            this.begin = begin;
            this.length = length;
        }

        public int getBegin() {
            return begin;
        }
    }

    public static class CommandMatch {

        private final String text;

        public CommandMatch(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
