// Stand-in for the Paper API (org.bukkit.event.server.ServerListPingEvent): a client pings the server list; removing a player through iterator() hides them from the sample.
package org.bukkit.event.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ServerListPingEvent extends Event implements Iterable<Player> {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    private List<Player> players;

    public ServerListPingEvent(Collection<? extends Player> online) {
        this.players = new ArrayList<>(online);
    }

    @Override
    public Iterator<Player> iterator() {
        return players.iterator();
    }
}
