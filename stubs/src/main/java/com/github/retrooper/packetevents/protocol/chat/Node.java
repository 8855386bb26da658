// Stand-in for PacketEvents (com.github.retrooper.packetevents.protocol.chat.Node): one node of the command tree packet (flags: 0 root, 1 literal, 2 argument; 4 executable, 8 redirect, 16 custom suggestions).
package com.github.retrooper.packetevents.protocol.chat;

import com.github.retrooper.packetevents.resources.ResourceLocation;
import java.util.List;
import java.util.Optional;

public class Node {

    private byte flags;
    private List<Integer> children;
    private int redirectNodeIndex;
    private final String name;
    private final Parsers.Parser parser;
    private final List<Object> properties;
    private final ResourceLocation suggestionsType;

    public Node(byte flags, List<Integer> children, int redirectNodeIndex, String name, Parsers.Parser parser,
                List<Object> properties, ResourceLocation suggestionsType) {
        this.flags = flags;
        this.children = children;
        this.redirectNodeIndex = redirectNodeIndex;
        this.name = name;
        this.parser = parser;
        this.properties = properties;
        this.suggestionsType = suggestionsType;
    }

    public byte getFlags() {
        return flags;
    }

    public void setFlags(byte flags) {
        this.flags = flags;
    }

    public List<Integer> getChildren() {
        return children;
    }

    public void setChildren(List<Integer> children) {
        this.children = children;
    }

    public int getRedirectNodeIndex() {
        return redirectNodeIndex;
    }

    public void setRedirectNodeIndex(int redirectNodeIndex) {
        this.redirectNodeIndex = redirectNodeIndex;
    }

    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    public Optional<Parsers.Parser> getParser() {
        return Optional.ofNullable(parser);
    }

    public Optional<List<Object>> getProperties() {
        return Optional.ofNullable(properties);
    }

    public Optional<ResourceLocation> getSuggestionsType() {
        return Optional.ofNullable(suggestionsType);
    }
}
