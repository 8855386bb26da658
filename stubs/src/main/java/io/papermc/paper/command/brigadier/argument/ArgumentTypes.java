// Stand-in for the Paper API (io.papermc.paper.command.brigadier.argument.ArgumentTypes): Minecraft's argument types.
package io.papermc.paper.command.brigadier.argument;

import com.mojang.brigadier.arguments.ArgumentType;
import io.papermc.paper.command.brigadier.argument.resolvers.selector.PlayerSelectorArgumentResolver;

public final class ArgumentTypes {

    private ArgumentTypes() {
    }

    /** One or more players: a name, a UUID or a selector (@a, @p, @r, @s). */
    public static ArgumentType<PlayerSelectorArgumentResolver> players() {
        return PlayerSelectorArgumentResolver::new;
    }
}
