// Stand-in for the Paper API (org.bukkit.event.Event): the base of every event; subclasses name their HandlerList.
package org.bukkit.event;

public abstract class Event {

    private final boolean async;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public abstract HandlerList getHandlers();

    public String getEventName() {
        return getClass().getSimpleName();
    }

    public final boolean isAsynchronous() {
        return async;
    }

    /** Whether a part of an event (the clicked block, the held item ...) is used: denied, left to the server, or allowed. */
    public enum Result {
        DENY,
        DEFAULT,
        ALLOW
    }
}
