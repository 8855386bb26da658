/*
 * An immutable command description. Its compact constructor trims and lowercases the names and
 * fills in defaults. It exposes the command's labels with and without the namespace prefix. It
 * computes tab-completion candidates. Completion walks the child node tree along the typed tokens,
 * checks permissions at each level through the completion context, and then offers matching child
 * names plus values from the current argument's SuggestionSpec source.
 */
package codes.castled.allium.command.spec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public record CommandSpec(
        String canonicalName,
        String namespace,
        String moduleName,
        List<String> aliases,
        String description,
        String selfUsage,
        String consoleUsage,
        String basePermission,
        String othersPermission,
        List<CommandArgSpec> arguments,
        List<CommandNodeSpec> children,
        CommandMessageKeys messageKeys
) {

    public static final String DEFAULT_NAMESPACE = "allium";

    public CommandSpec {
        Objects.requireNonNull(canonicalName, "canonicalName");
        // Trimming and lowercasing with Locale.ROOT keeps the result independent of the default
        // locale, so " RTP " becomes "rtp".
        String normCanonical = canonicalName.trim().toLowerCase(Locale.ROOT);
        if (normCanonical.isEmpty()) {
            throw new IllegalArgumentException("canonicalName must not be empty");
        }
        canonicalName = normCanonical;
        namespace = namespace == null || namespace.isBlank()
                ? DEFAULT_NAMESPACE
                : namespace.trim().toLowerCase(Locale.ROOT);
        // Only null falls back to "essentials"; a blank module name is trimmed down to an empty
        // string rather than defaulted.
        moduleName = moduleName == null ? "essentials" : moduleName.trim().toLowerCase(Locale.ROOT);
        // Each alias is normalized like the canonical name, then empties and copies of the
        // canonical name are dropped; distinct keeps the first occurrence in order. With canonical
        // "home", the aliases ["H", "home ", "", "h"] become ["h"]. Alias elements must be
        // non-null or trim throws.
        aliases = aliases == null
                ? List.of()
                : aliases.stream()
                        .map(alias -> alias.trim().toLowerCase(Locale.ROOT))
                        .filter(alias -> !alias.isEmpty() && !alias.equals(normCanonical))
                        .distinct()
                        .toList();
        description = description == null ? "" : description;
        // With no usage given, a command named "rtp" gets "/rtp".
        selfUsage = selfUsage == null ? "/" + normCanonical : selfUsage;
        // This reads the already-resolved selfUsage, so the console default depends on the line
        // above running first.
        consoleUsage = consoleUsage == null ? selfUsage : consoleUsage;
        // List.copyOf rejects null elements and detaches the record from later changes to the
        // caller's list.
        arguments = arguments == null ? List.of() : List.copyOf(arguments);
        children = children == null ? List.of() : List.copyOf(children);
        // The message keys are required but kept exactly as passed.
        Objects.requireNonNull(messageKeys, "messageKeys");
    }

    /**
     * Holds the canonical name first, then the aliases in order, with no namespaced forms.
     */
    public Set<String> bareLabels() {
        Set<String> labels = new LinkedHashSet<>();
        labels.add(canonicalName);
        labels.addAll(aliases);
        return Collections.unmodifiableSet(labels);
    }

    /**
     * Each bare label is followed by its namespaced form. With namespace "allium", canonical "rtp"
     * and alias "wild", the result is [rtp, allium:rtp, wild, allium:wild].
     */
    public Set<String> allOwnedLabels() {
        Set<String> labels = new LinkedHashSet<>();
        labels.add(canonicalName);
        labels.add(namespace + ":" + canonicalName);
        for (String alias : aliases) {
            labels.add(alias);
            labels.add(namespace + ":" + alias);
        }
        return Collections.unmodifiableSet(labels);
    }

    /**
     * The last element of args is the partial token being completed; every earlier element is
     * already typed.
     */
    public List<String> complete(CommandCompletionContext context, String[] args) {
        Objects.requireNonNull(context, "context");
        if (args == null || args.length == 0) {
            return List.of();
        }
        // A null or empty base permission means no gate at this level; the same null-or-empty
        // convention is used for every permission checked below.
        if (basePermission != null && !basePermission.isEmpty() && !context.hasPermission(basePermission)) {
            return List.of();
        }
        List<CommandNodeSpec> currentChildren = children;
        List<CommandArgSpec> currentArguments = arguments;
        int argOffset = 0;
        // Descend the subcommand tree along every token except the one being completed.
        while (argOffset < args.length - 1 && !currentChildren.isEmpty()) {
            String token = args[argOffset];
            CommandNodeSpec matchedChild = null;
            // The first child whose matches accepts the token wins, so the order of children
            // decides ties.
            for (CommandNodeSpec child : currentChildren) {
                if (child.matches(token)) {
                    matchedChild = child;
                    break;
                }
            }
            // An unrecognized subcommand token ends completion with nothing to offer.
            if (matchedChild == null) {
                return List.of();
            }
            // A child the sender may not use blocks everything beneath it.
            if (matchedChild.permissionNode() != null
                    && !matchedChild.permissionNode().isEmpty()
                    && !context.hasPermission(matchedChild.permissionNode())) {
                return List.of();
            }
            currentChildren = matchedChild.children();
            currentArguments = matchedChild.arguments();
            argOffset++;
        }
        // A null last token gives an empty prefix, which matches every candidate.
        String prefix = args[args.length - 1] == null ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> candidates = new ArrayList<>();
        if (!currentChildren.isEmpty()) {
            for (CommandNodeSpec child : currentChildren) {
                if (child.permissionNode() != null
                        && !child.permissionNode().isEmpty()
                        && !context.hasPermission(child.permissionNode())) {
                    continue;
                }
                // Child names are compared as stored against the lowercased prefix, without
                // lowercasing the name.
                if (child.name().startsWith(prefix)) {
                    candidates.add(child.name());
                }
            }
        }
        // Example: args ["set", "home", ""], where "set" matches a child with no children of its
        // own. The loop ends at offset 1, so the index is 2 - 1 = 1, the second argument of "set".
        int relativeArgIndex = (args.length - 1) - argOffset;
        // Child names and argument suggestions can both apply at one level and are merged.
        if (relativeArgIndex >= 0 && relativeArgIndex < currentArguments.size()) {
            CommandArgSpec argSpec = currentArguments.get(relativeArgIndex);
            if (argSpec.permissionNode() != null
                    && !argSpec.permissionNode().isEmpty()
                    && !context.hasPermission(argSpec.permissionNode())) {
                // Returning here still keeps any child-name candidates gathered above.
                return candidates;
            }
            SuggestionSpec suggestion = argSpec.suggestion();
            if (suggestion.requiredPermission() != null
                    && !suggestion.requiredPermission().isEmpty()
                    && !context.hasPermission(suggestion.requiredPermission())) {
                return candidates;
            }
            List<String> rawSuggestions = switch (suggestion.source()) {
                case NONE -> List.of();
                case ONLINE_PLAYERS -> context.visibleOnlinePlayers();
                case KNOWN_PLAYERS -> context.knownPlayers(prefix);
                case KNOWN_OR_ONLINE_PLAYERS -> {
                    // For this source the literals hold offline-lookup permissions. Known players
                    // are offered only when that list is non-empty and every entry is held;
                    // otherwise only visible online players are offered.
                    boolean canOffline = !suggestion.literals().isEmpty()
                            && suggestion.literals().stream().allMatch(context::hasPermission);
                    yield canOffline
                            ? context.knownPlayers(prefix)
                            : context.visibleOnlinePlayers();
                }
                // Each listed mode is offered only if the sender holds "allium.gamemode." plus
                // that mode.
                case GAMEMODES -> suggestion.literals().stream()
                        .filter(mode -> context.hasPermission("allium.gamemode." + mode))
                        .toList();
                case LITERAL_LIST -> suggestion.literals();
                case MAIL_DELETE_IDS -> context.mailIds(false);
                case MAIL_CLAIM_IDS -> {
                    List<String> ids = context.mailIds(true);
                    if (ids.isEmpty()) {
                        yield List.of();
                    }
                    List<String> claimable = new ArrayList<>(ids);
                    // "all" is added only when at least one claimable id exists.
                    claimable.add("all");
                    yield claimable;
                }
                case HOME_NAMES -> context.travelNames(false, prefix);
                case WARP_NAMES -> context.travelNames(true, prefix);
                case KIT_NAMES -> context.kitNames(false, prefix);
                case ALL_KIT_NAMES -> context.kitNames(true, prefix);
                case JAIL_NAMES -> context.jailNames(prefix);
            };
            // Source results are filtered again by prefix, even when the prefix was already passed
            // to the source. The comparison is case-insensitive, but the candidate keeps its
            // original casing, and null entries are skipped.
            for (String candidate : rawSuggestions) {
                if (candidate == null) {
                    continue;
                }
                String candidateLower = candidate.toLowerCase(Locale.ROOT);
                if (candidateLower.startsWith(prefix)) {
                    candidates.add(candidate);
                }
            }
        }
        // The caller gets an unmodifiable copy.
        return List.copyOf(candidates);
    }
}
