// Stand-in for Vault (net.milkbowl.vault.Vault): the Vault plug-in, absent unless installed; once enabled it offers an in-memory Permission and Chat provider.
package net.milkbowl.vault;

import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.permission.Permission;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class Vault extends JavaPlugin {

    private final MemoryPermission permission = new MemoryPermission();
    private final MemoryChat chat = new MemoryChat();

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Permission.class, permission, this, ServicePriority.Normal);
        getServer().getServicesManager().register(Chat.class, chat, this, ServicePriority.Normal);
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
