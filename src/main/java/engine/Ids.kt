package engine

/**
 * Fresh ids: each call returns the next number.
 */
object Ids {
    private var last = 0

    /**
     * The first call returns 1; each later id is one more than the last.
     */
    fun nextId(): Int {
        last++
        return last
    }
}
