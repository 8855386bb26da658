// Stand-in for the Paper API (org.bukkit.command.PluginIdentifiableCommand): a command owned by a plug-in.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public interface PluginIdentifiableCommand {

    Plugin getPlugin();
}
