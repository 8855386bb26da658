// Stand-in for PacketEvents (com.github.retrooper.packetevents.protocol.packettype.PacketType): the packet types of the play state.
package com.github.retrooper.packetevents.protocol.packettype;

/**
 * Lists only a few play packet types, where PacketEvents declares every one.
 */
public final class PacketType {

    private PacketType() {
    }

    public static final class Play {

        private Play() {
        }

        public enum Client implements PacketTypeCommon {
            TAB_COMPLETE,
            UPDATE_SIGN
        }

        public enum Server implements PacketTypeCommon {
            DECLARE_COMMANDS,
            OPEN_SIGN_EDITOR,
            SYSTEM_CHAT_MESSAGE,
            TAB_COMPLETE,
            TEAMS
        }
    }
}
