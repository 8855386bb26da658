// Stand-in for Brigadier (com.mojang.brigadier.arguments.StringArgumentType): text arguments.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {

    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    /** The rest of the line, spaces included. */
    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    /**
     * Returns the text as is; Brigadier's parse reads it from a StringReader.
     */
    @Override
    public String parse(String input) {
        return input;
    }
}
