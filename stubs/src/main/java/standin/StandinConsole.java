// Stand-in server part: the console sender; an operator whose messages are printed as "[console] text".
package standin;

import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;

public final class StandinConsole implements ConsoleCommandSender {

    private final StandinServer server;
    private final StandinPermissible permissions;

    StandinConsole(StandinServer server) {
        this.server = server;
        this.permissions = new StandinPermissible(server.getPluginManager(), true);
    }

    @Override
    public void sendMessage(String message) {
        if (message != null) {
            server.deliver(StandinServer.CONSOLE, message);
        }
    }

    @Override
    public void sendMessage(Component message) {
        // The component is flattened to plain text, so its colours, styles and click or hover
        // parts are lost, whereas the server console keeps the formatting when it prints a
        // component.
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void setOp(boolean value) {
        throw new UnsupportedOperationException("Cannot change operator status of server console");
    }

    @Override
    public boolean isPermissionSet(String name) {
        return permissions.isPermissionSet(name);
    }

    @Override
    public boolean hasPermission(String name) {
        return permissions.hasPermission(name);
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return permissions.getEffectivePermissions();
    }
}
