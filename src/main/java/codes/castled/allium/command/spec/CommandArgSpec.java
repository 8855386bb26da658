/*
 * Describes one command argument: its name, whether it is required, an optional permission node
 * and how it is completed.
 */
package codes.castled.allium.command.spec;

import java.util.Objects;

public record CommandArgSpec(
        String name,
        boolean required,
        String permissionNode,
        SuggestionSpec suggestion
) {

    public CommandArgSpec {
        Objects.requireNonNull(name, "name");
        // A null suggestion becomes SuggestionSpec.none(), so readers need no null check.
        // permissionNode is kept as given and may be null.
        suggestion = suggestion == null ? SuggestionSpec.none() : suggestion;
    }

    public static CommandArgSpec required(String name, String permissionNode, SuggestionSpec suggestion) {
        return new CommandArgSpec(name, true, permissionNode, suggestion);
    }

    public static CommandArgSpec optional(String name, String permissionNode, SuggestionSpec suggestion) {
        return new CommandArgSpec(name, false, permissionNode, suggestion);
    }
}
