// Stand-in for the Paper API (io.papermc.paper.command.brigadier.argument.resolvers.selector.PlayerSelectorArgumentResolver): a parsed player selector, resolved against the online players for a source.
package io.papermc.paper.command.brigadier.argument.resolvers.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class PlayerSelectorArgumentResolver {

    private final String selector;

    public PlayerSelectorArgumentResolver(String selector) throws CommandSyntaxException {
        if (selector == null || selector.isBlank() || selector.contains(" ")) {
            throw new CommandSyntaxException(new LiteralMessage("Invalid name or UUID"));
        }
        this.selector = selector;
    }

    public List<Player> resolve(CommandSourceStack source) throws CommandSyntaxException {
        List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
        switch (selector) {
            case "@a":
                return online;
            case "@s":
                return source.getSender() instanceof Player self ? List.of(self) : List.of();
            case "@r":
                return online.isEmpty() ? List.of() : List.of(online.get(ThreadLocalRandom.current().nextInt(online.size())));
            case "@p":
                if (source.getSender() instanceof Player self) {
                    Location here = self.getLocation();
                    return online.stream()
                            .filter(p -> p.getWorld().equals(here.getWorld()))
                            .min(Comparator.comparingDouble(p -> p.getLocation().distanceSquared(here)))
                            .map(List::of).orElse(List.of());
                }
                return online.isEmpty() ? List.of() : List.of(online.get(0));
            default:
                break;
        }
        // Selectors with arguments, such as @a[limit=1], fail here; Minecraft accepts them.
        if (selector.startsWith("@")) {
            throw new CommandSyntaxException(new LiteralMessage("Unknown selector type '" + selector + "'"));
        }
        Player player;
        try {
            player = Bukkit.getPlayer(UUID.fromString(selector));
        } catch (IllegalArgumentException notUuid) {
            player = Bukkit.getPlayerExact(selector);
        }
        return player == null ? List.of() : List.of(player);
    }
}
