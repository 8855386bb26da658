// Stand-in for the Paper API (org.bukkit.command.CommandSender): who runs a command (console or player); an Adventure audience as on Paper.
package org.bukkit.command;

import java.util.Set;

import net.kyori.adventure.audience.Audience;

import org.bukkit.Server;
import org.bukkit.permissions.PermissionAttachmentInfo;

public interface CommandSender extends Audience {

    void sendMessage(String message);

    Server getServer();

    String getName();

    boolean isOp();

    void setOp(boolean value);

    boolean isPermissionSet(String name);

    boolean hasPermission(String name);

    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
