// Stand-in for the Paper API (org.bukkit.Server): the running server, implemented by standin.StandinServer.
package org.bukkit;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    String getName();

    String getVersion();

    String getBukkitVersion();

    String getIp();

    String getResourcePack();

    int getMaxPlayers();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(String name);

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    OfflinePlayer getOfflinePlayer(String name);

    OfflinePlayer[] getOfflinePlayers();

    Entity getEntity(UUID uuid);

    List<Entity> selectEntities(CommandSender sender, String selector) throws IllegalArgumentException;

    List<World> getWorlds();

    World getWorld(String name);

    World getWorld(UUID uid);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ServicesManager getServicesManager();

    Messenger getMessenger();

    ConsoleCommandSender getConsoleSender();

    PluginCommand getPluginCommand(String name);

    boolean dispatchCommand(CommandSender sender, String commandLine) throws CommandException;

    boolean isPrimaryThread();

    Inventory createInventory(InventoryHolder owner, int size, String title);

    Inventory createInventory(InventoryHolder owner, InventoryType type, String title);

    boolean addRecipe(Recipe recipe);

    boolean removeRecipe(NamespacedKey key);

    List<Recipe> getRecipesFor(ItemStack result);

    Iterator<Recipe> recipeIterator();

    ItemFactory getItemFactory();

    BlockData createBlockData(String data) throws IllegalArgumentException;

    PlayerProfile createPlayerProfile(String name);

    PlayerProfile createPlayerProfile(UUID uniqueId, String name);

    UnsafeValues getUnsafe();

    Logger getLogger();

    void shutdown();

    Spigot spigot();

    /** Spigot's extra server API: here only its configuration (spigot.yml, which the stand-in server does not have). */
    class Spigot {

        /**
         * An empty configuration, so every lookup falls back to its default, where a real server
         * returns its loaded spigot.yml.
         */
        private final YamlConfiguration config = new YamlConfiguration();

        public YamlConfiguration getConfig() {
            return config;
        }
    }
}
