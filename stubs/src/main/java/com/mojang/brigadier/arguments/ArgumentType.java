// Stand-in for Brigadier (com.mojang.brigadier.arguments.ArgumentType): how an argument's text becomes a value.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {

    /** Parses the argument's text (for a greedy argument, the rest of the line). */
    T parse(String input) throws CommandSyntaxException;
}
