// Stand-in for the Paper API (org.bukkit.event.player.AsyncPlayerPreLoginEvent): a login being checked off the main thread; disallow() refuses it.
package org.bukkit.event.player;

import java.net.InetAddress;
import java.util.UUID;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class AsyncPlayerPreLoginEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private final String name;
    private final InetAddress address;
    private final UUID uniqueId;
    private Result loginResult;
    private String kickMessage;

    public AsyncPlayerPreLoginEvent(String name, InetAddress address, UUID uniqueId) {
        super(true);
        this.name = name;
        this.address = address;
        this.uniqueId = uniqueId;
        this.loginResult = Result.ALLOWED;
        this.kickMessage = "";
    }

    public String getName() {
        return name;
    }

    public InetAddress getAddress() {
        return address;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Result getLoginResult() {
        return loginResult;
    }

    public String getKickMessage() {
        return kickMessage;
    }

    public void disallow(Result result, String message) {
        this.loginResult = result;
        this.kickMessage = message;
    }

    /**
     * Unlike Paper, this stub has no KICK_FULL or KICK_WHITELIST, and the event has no allow() or
     * setLoginResult.
     */
    public enum Result {
        ALLOWED,
        KICK_BANNED,
        KICK_OTHER
    }
}
