/*
 * Supplies tab completion with a permission check and the names of visible online players. The
 * other lookups default to empty lists, and knownPlayers by default ignores its prefix and returns
 * the visible online players.
 */
package codes.castled.allium.command.spec;

import java.util.List;

public interface CommandCompletionContext {

    boolean hasPermission(String permission);

    List<String> visibleOnlinePlayers();

    default List<String> knownPlayers(String prefix) {
        return visibleOnlinePlayers();
    }

    default List<String> mailIds(boolean claimableOnly) {
        return List.of();
    }

    default List<String> travelNames(boolean warps, String prefix) {
        return List.of();
    }

    default List<String> kitNames(boolean allAdminKits, String prefix) {
        return List.of();
    }

    default List<String> jailNames(String prefix) {
        return List.of();
    }
}
