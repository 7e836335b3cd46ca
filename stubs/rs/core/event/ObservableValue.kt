// Stand-in for the engine library's observable value (rs.core.event.ObservableValue): a value
// and the listeners told of each change to it.
package rs.core.event

class ObservableValue<T>(initial: T) {
    /** Java-side listener; its result is ignored, so Java lambdas may return anything. */
    fun interface Listener<T> {
        fun onChange(value: T): Any?
    }

    private val listeners = ArrayList<Listener<T>>()
    private val functions = ArrayList<(T) -> Unit>()

    var value: T = initial
        set(value) {
            if (field == value) return
            field = value
            listeners.toList().forEach { it.onChange(value) }
            functions.toList().forEach { it(value) }
        }

    /** Sets [value], telling the listeners of a change. */
    fun set(value: T) {
        this.value = value
    }

    fun onChange(listener: Listener<T>) {
        listeners.add(listener)
    }

    fun add(listener: (T) -> Unit) {
        functions.add(listener)
    }

    fun remove(listener: (T) -> Unit) {
        functions.remove(listener)
    }

    /** The same as [add]. */
    fun addListener(listener: (T) -> Unit) = add(listener)

    /** The same as [remove]. */
    fun removeListener(listener: (T) -> Unit) = remove(listener)
}
