// Stand-in for PacketEvents (com.github.retrooper.packetevents.protocol.chat.Parsers): the argument parsers of the command tree packet.
package com.github.retrooper.packetevents.protocol.chat;

public final class Parsers {

    public static final Parser BRIGADIER_STRING = new Parser("brigadier:string");

    private Parsers() {
    }

    public static final class Parser {

        private final String name;

        public Parser(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
