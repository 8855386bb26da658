/*
 * Pairs a suggestion source with a list of literal strings and an optional permission. What the
 * literals mean depends on the source: the words to offer for LITERAL_LIST and GAMEMODES, and the
 * offline-lookup permissions for KNOWN_OR_ONLINE_PLAYERS. The factory methods build the common
 * combinations; a null permission means the suggestion is not gated.
 */
package codes.castled.allium.command.spec;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public record SuggestionSpec(
        SuggestionSource source,
        List<String> literals,
        String requiredPermission
) {

    /**
     * Each of these modes is still filtered per sender by its own gamemode permission during
     * completion.
     */
    public static final List<String> DEFAULT_GAMEMODES = List.of("survival", "creative", "adventure", "spectator");

    public SuggestionSpec {
        Objects.requireNonNull(source, "source");
        // A null list becomes empty; List.copyOf rejects null elements and stores an unmodifiable
        // copy.
        literals = literals == null ? List.of() : List.copyOf(literals);
    }

    public static SuggestionSpec none() {
        return new SuggestionSpec(SuggestionSource.NONE, List.of(), null);
    }

    public static SuggestionSpec onlinePlayers(String requiredPermission) {
        return new SuggestionSpec(SuggestionSource.ONLINE_PLAYERS, List.of(), requiredPermission);
    }

    public static SuggestionSpec knownPlayers(String requiredPermission) {
        return new SuggestionSpec(SuggestionSource.KNOWN_PLAYERS, List.of(), requiredPermission);
    }

    /**
     * Null and empty permission strings are dropped. If none remain, completion offers only online
     * players for this spec.
     */
    public static SuggestionSpec knownOrOnlinePlayers(
            String requiredPermission,
            String... offlinePermissions
    ) {
        List<String> offlinePerms = new ArrayList<>();
        if (offlinePermissions != null) {
            for (String perm : offlinePermissions) {
                if (perm != null && !perm.isEmpty()) {
                    offlinePerms.add(perm);
                }
            }
        }
        return new SuggestionSpec(
                SuggestionSource.KNOWN_OR_ONLINE_PLAYERS,
                List.copyOf(offlinePerms),
                requiredPermission);
    }

    /**
     * Both mail variants require "allium.mail"; the flag only selects claimable ids versus
     * deletable ids.
     */
    public static SuggestionSpec mailIds(boolean claimableOnly) {
        return new SuggestionSpec(
                claimableOnly ? SuggestionSource.MAIL_CLAIM_IDS : SuggestionSource.MAIL_DELETE_IDS,
                List.of(),
                "allium.mail");
    }

    /**
     * True selects ALL_KIT_NAMES, which completion maps to context.kitNames(true, prefix).
     */
    public static SuggestionSpec kitNames(boolean allAdminKits) {
        return new SuggestionSpec(allAdminKits ? SuggestionSource.ALL_KIT_NAMES : SuggestionSource.KIT_NAMES, List.of(), null);
    }

    public static SuggestionSpec gamemodes() {
        return new SuggestionSpec(SuggestionSource.GAMEMODES, DEFAULT_GAMEMODES, null);
    }

    public static SuggestionSpec literals(List<String> literals, String requiredPermission) {
        return new SuggestionSpec(SuggestionSource.LITERAL_LIST, literals, requiredPermission);
    }
}
