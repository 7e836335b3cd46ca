package events

import village.ScriptSpineActor

/**
 * The arena's topic bus, which scripts reach as their eventBus. An event is delivered at once to
 * the listeners of its type (and to those registered for every type). An event sent sticky,
 * persistent or bubbling also stays as a state of the village until it is removed by type; states
 * are tested and ended by type.
 */
class EventBus {
    /** A listener of the bus. */
    interface EventListener : EventHandler

    /** The same as [EventListener]. */
    interface Listener : EventListener

    /** An event of [type] from [sender], with a [value]. */
    open class Event(
        type: String,
        sender: ScriptSpineActor? = null,
        val value: Int = 0,
        val sticky: Boolean = false,
        val bubbles: Boolean = false,
        val persistent: Boolean = false
    ) {
        /**
         * The JVM names keep these getters from clashing with getType, getSender and getName
         * below.
         */
        @get:JvmName("typeValue")
        val type: String = type

        @get:JvmName("senderValue")
        val sender: ScriptSpineActor? = sender

        @get:JvmName("nameValue")
        val name: String
            get() = type

        val source: ScriptSpineActor?
            get() = sender

        fun source(): ScriptSpineActor? = sender

        fun getType(): String = type

        fun getName(): String = type

        fun type(): String = type

        fun getSender(): ScriptSpineActor? = sender

        /** The answer an interaction response carries: its value. */
        fun getResult(): Int = value

        /** The actor that sent the event. */
        fun getActor(): ScriptSpineActor? = sender

        /** Whether the event stays as a state after it is delivered. */
        val isKept: Boolean
            get() = sticky || persistent || bubbles
    }

    /**
     * Lists keep subscription order, and listeners are told in that order.
     */
    private val listeners = LinkedHashMap<String, MutableList<EventHandler>>()
    private val everyType = ArrayList<EventHandler>()
    /**
     * Every kept event is stored, repeats included; removing by type clears them all.
     */
    private val states = ArrayList<Event>()

    fun subscribe(type: String, listener: EventHandler) {
        // A repeat subscription of the same listener to the same type is ignored.
        val list = listeners.getOrPut(type) { ArrayList() }
        if (listener !in list) list.add(listener)
    }

    fun addListener(type: String, listener: EventHandler) = subscribe(type, listener)

    fun addHandler(type: String, listener: EventHandler) = subscribe(type, listener)

    /** Subscribes [listener] to events of every type. */
    fun register(listener: EventHandler) {
        if (listener !in everyType) everyType.add(listener)
    }

    /** Removes [listener] from every type. */
    fun unsubscribe(listener: EventHandler) {
        // Clears the listener from every type and from the every-type list. Empty lists remain.
        listeners.values.forEach { it.remove(listener) }
        everyType.remove(listener)
    }

    /**
     * Leaves an every-type registration in place.
     */
    fun unsubscribe(type: String, listener: EventHandler) {
        listeners[type]?.remove(listener)
    }

    fun removeListener(listener: EventHandler) = unsubscribe(listener)

    fun removeHandler(type: String, listener: EventHandler) = unsubscribe(type, listener)

    fun unsubscribeAll(listener: EventHandler) = unsubscribe(listener)

    /**
     * Counts only listeners of this type, not every-type ones. A type whose listeners were all
     * removed gives false.
     */
    fun hasListeners(type: String): Boolean = listeners[type]?.isNotEmpty() == true

    /** Keeps [event] when it is kept, then tells the listeners of its type, over a snapshot. */
    fun dispatch(event: Event) {
        // Stored before delivery, so listeners already see hasTask true while they handle the
        // event.
        if (event.isKept) states.add(event)
        // A new list, so listeners may subscribe or unsubscribe during delivery. One removed
        // mid-delivery still gets this event.
        val targets = (listeners[event.type] ?: emptyList<EventHandler>()) + everyType
        // distinct() means a listener of both this type and every type is told once.
        for (listener in targets.distinct()) {
            listener.onEvent(event)
        }
    }

    fun post(event: Event) = dispatch(event)

    fun send(event: Event) = dispatch(event)

    /** Ends the state [type]: the scenes call it as a state of theirs is over (the nap, the catch). */
    fun setState(type: String) = removeSticky(type)

    /**
     * Like setState, this clears the state; it adds nothing.
     */
    fun addTask(type: String) = setState(type)

    /** Whether the state [type] is set. */
    fun hasTask(type: String): Boolean = states.any { it.type == type }

    fun isState(type: String): Boolean = hasTask(type)

    fun hasSticky(type: String): Boolean = hasTask(type)

    fun contains(type: String): Boolean = hasTask(type)

    /** Clears the state [type]. */
    fun removeSticky(type: String) {
        states.removeAll { it.type == type }
    }

    fun removeEvents(type: String) = removeSticky(type)

    fun remove(type: String) = removeSticky(type)
}
