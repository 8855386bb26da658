// Stand-in for the Paper API (org.bukkit.Statistic): the untyped player statistics the code reads and sets.
package org.bukkit;

public enum Statistic {
    /** Ticks played. */
    PLAY_ONE_MINUTE,
    /** Ticks since the player last slept. */
    TIME_SINCE_REST
}
