// Stand-in for the Paper API (org.bukkit.event.EventException): thrown by an EventExecutor when a handler fails.
package org.bukkit.event;

public class EventException extends Exception {

    public EventException(Throwable cause) {
        super(cause);
    }

    public EventException(Throwable cause, String message) {
        super(message, cause);
    }

    public EventException(String message) {
        super(message);
    }
}
