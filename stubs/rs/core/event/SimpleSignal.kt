// Stand-in for the engine library's payload-free signal (rs.core.event.SimpleSignal): a list of
// listeners that take no value, told in order on each dispatch.
package rs.core.event

class SimpleSignal {
    private val listeners = ArrayList<() -> Unit>()

    fun add(listener: () -> Unit) {
        listeners.add(listener)
    }

    /** Removes by equality, so a bound function reference removes the one added before. */
    fun remove(listener: () -> Unit) {
        listeners.remove(listener)
    }

    fun dispatch() {
        listeners.toList().forEach { it() }
    }
}
