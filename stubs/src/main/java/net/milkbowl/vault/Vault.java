// Stand-in for Vault (net.milkbowl.vault.Vault): the Vault plug-in, absent unless installed; once enabled it offers an in-memory Permission and Chat provider.
package net.milkbowl.vault;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.permission.Permission;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class Vault extends JavaPlugin implements Listener {

    private final MemoryPermission permission = new MemoryPermission();
    private final MemoryChat chat = new MemoryChat();

    @Override
    public void onEnable() {
        // Real Vault registers providers from other plug-ins; this offers its own in-memory ones.
        getServer().getServicesManager().register(Permission.class, permission, this, ServicePriority.Normal);
        getServer().getServicesManager().register(Chat.class, chat, this, ServicePriority.Normal);
        getServer().getPluginManager().registerEvents(this, this);
    }

    /** A joining player gets what the permissions provider holds for them. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        permission.sync(event.getPlayer());
    }

    @Override
    public void onDisable() {
        getServer().getServicesManager().unregister(Permission.class, permission);
        getServer().getServicesManager().unregister(Chat.class, chat);
    }

    public MemoryPermission permission() {
        return permission;
    }

    public MemoryChat chat() {
        return chat;
    }
}
