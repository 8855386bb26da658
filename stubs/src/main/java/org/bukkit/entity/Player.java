// Stand-in for the Paper API (org.bukkit.entity.Player): a player, implemented by standin.StandinPlayer.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.WeatherType;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.profile.PlayerProfile;

public interface Player extends HumanEntity, CommandSender, OfflinePlayer {
    String getDisplayName();

    void setDisplayName(String name);

    void setPlayerListName(String name);

    InetSocketAddress getAddress();

    int getPing();

    void kickPlayer(String message);

    boolean performCommand(String command);

    boolean canSee(Player player);

    void hidePlayer(Plugin plugin, Player player);

    void showPlayer(Plugin plugin, Player player);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void resetTitle();

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playSound(Location location, String sound, float volume, float pitch);

    boolean isSneaking();

    boolean getAllowFlight();

    void setAllowFlight(boolean flight);

    boolean isFlying();

    void setFlying(boolean value);

    void setFlySpeed(float value);

    float getWalkSpeed();

    void setWalkSpeed(float value);

    int getFoodLevel();

    void setFoodLevel(int value);

    void setSaturation(float value);

    int getLevel();

    void setLevel(int level);

    float getExp();

    void setExp(float exp);

    void setTotalExperience(int exp);

    void setCompassTarget(Location location);

    void setRespawnLocation(Location location, boolean force);

    void updateInventory();

    void updateCommands();

    void saveData();

    void setPlayerTime(long time, boolean relative);

    long getPlayerTime();

    long getPlayerTimeOffset();

    boolean isPlayerTimeRelative();

    void resetPlayerTime();

    void setPlayerWeather(WeatherType type);

    WeatherType getPlayerWeather();

    void resetPlayerWeather();

    void setSleepingIgnored(boolean isSleeping);

    int getStatistic(Statistic statistic);

    void setStatistic(Statistic statistic, int newValue);

    void setResourcePack(String url, byte[] hash, String prompt, boolean force);

    /** Adds a resource pack under an id, beside the player's other packs (the code finds it by reflection). */
    void addResourcePack(java.util.UUID id, String url, byte[] hash, String prompt, boolean force);

    Set<String> getListeningPluginChannels();

    void sendPluginMessage(Plugin source, String channel, byte[] message);

    /** Shows this client a block that is not in the world (the world is unchanged). */
    void sendBlockChange(Location loc, BlockData block);

    /** Shows this client sign text at a position, as components (Paper API). */
    void sendSignChange(Location loc, List<? extends Component> lines);

    PlayerProfile getPlayerProfile();

    boolean breakBlock(Block block);

    Spigot spigot();

    /** The BungeeCord-chat side of a player (Spigot API). */
    class Spigot {
        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException();
        }

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            throw new UnsupportedOperationException();
        }
    }
}
