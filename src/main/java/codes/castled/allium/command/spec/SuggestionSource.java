/*
 * Names the kinds of data a completion suggestion can be drawn from.
 */
package codes.castled.allium.command.spec;

public enum SuggestionSource {
    NONE,
    ONLINE_PLAYERS,
    GAMEMODES,
    LITERAL_LIST,
    KNOWN_PLAYERS,
    MAIL_CLAIM_IDS,
    MAIL_DELETE_IDS,
    HOME_NAMES,
    WARP_NAMES,
    KIT_NAMES,
    ALL_KIT_NAMES,
    JAIL_NAMES,
    KNOWN_OR_ONLINE_PLAYERS
}
