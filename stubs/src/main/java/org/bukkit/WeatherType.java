// Stand-in for the Paper API (org.bukkit.WeatherType): a player's personal weather.
package org.bukkit;

public enum WeatherType {
    CLEAR, DOWNFALL
}
