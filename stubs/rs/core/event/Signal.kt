// Stand-in for the engine library's signal (rs.core.event.Signal): a list of listeners told of
// each dispatched value.
package rs.core.event

class Signal<T> {
    private val listeners = ArrayList<(T) -> Unit>()

    fun add(listener: (T) -> Unit) {
        listeners.add(listener)
    }

    /** Removes by equality, so a bound function reference removes the one added before. */
    fun remove(listener: (T) -> Unit) {
        listeners.remove(listener)
    }

    /** Adds a listener told of the next dispatch only. */
    fun addOnce(listener: (T) -> Unit) {
        var once: ((T) -> Unit)? = null
        once = { value ->
            listeners.remove(once)
            listener(value)
        }
        listeners.add(once)
    }

    /** The same as [addOnce]. */
    fun listenOnce(listener: (T) -> Unit) = addOnce(listener)

    fun removeAll() {
        listeners.clear()
    }

    /** Calls the listeners in order over a snapshot, so a listener may add or remove listeners. */
    fun dispatch(value: T) {
        listeners.toList().forEach { it(value) }
    }
}
