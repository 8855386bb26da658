/*
 * Describes one node of a command tree, with its aliases, permission, usage text, arguments and
 * child nodes, and checks whether a typed token names it.
 */
package codes.castled.allium.command.spec;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public record CommandNodeSpec(
        String name,
        List<String> aliases,
        String permissionNode,
        String usage,
        List<CommandArgSpec> arguments,
        List<CommandNodeSpec> children
) {

    public CommandNodeSpec {
        Objects.requireNonNull(name, "name");
        // Name and aliases are stored trimmed and lowercased, so matches only has to normalize the
        // token. A null alias throws here.
        name = name.trim().toLowerCase(Locale.ROOT);
        aliases = aliases == null
                ? List.of()
                : aliases.stream().map(a -> a.trim().toLowerCase(Locale.ROOT)).toList();
        arguments = arguments == null ? List.of() : List.copyOf(arguments);
        children = children == null ? List.of() : List.copyOf(children);
    }

    public boolean matches(String token) {
        if (token == null) {
            return false;
        }
        String normalized = token.trim().toLowerCase(Locale.ROOT);
        // Example: with name "list" and alias "ls", the token " LS " matches but "l" does not.
        return name.equals(normalized) || aliases.contains(normalized);
    }
}
