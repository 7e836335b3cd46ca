package events;

/**
 * What an EventBus listener implements: told of each event of the types it subscribed to. Declared
 * in Java so that Kotlin listeners may take the event as Any or Any?; a script ignores events by default.
 */
public interface EventHandler {
    /**
     * Does nothing by default; a listener overrides it only for the events it acts on.
     */
    default void onEvent(Object event) {
    }
}
