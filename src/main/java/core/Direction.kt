package core

/**
 * Facing directions of actors: 1 faces left, 2 faces right, 0 is unset.
 */
object Direction {
    /** -1 for a left-facing direction, 1 otherwise: multiplies horizontal offsets by facing. */
    fun sign(direction: Int): Float = if (direction == 1) -1f else 1f

    /** The turn state after [state], cycling 0, 1, 2. */
    fun next(state: Int): Int = (state + 1) % 3

    /** [direction] brought into the range 0..2 of the facings. */
    fun wrap(direction: Int): Int = ((direction % 3) + 3) % 3

    /** The opposite direction: left and right swap, as do up (3) and down (4); 0 stays 0. */
    fun opposite(direction: Int): Int = when (direction) {
        // Values other than 1 to 4, 0 included, come back unchanged.
        1 -> 2
        2 -> 1
        3 -> 4
        4 -> 3
        else -> direction
    }

    /** Whether [direction] is up (3) or down (4), a change of level. */
    fun isVertical(direction: Int): Boolean = direction == 3 || direction == 4

    /**
     * Meant for logs. Any value outside 0..4 gives "unknown(n)" rather than throwing.
     */
    fun nameOf(direction: Int): String = when (direction) {
        0 -> "none"
        1 -> "left"
        2 -> "right"
        3 -> "up"
        4 -> "down"
        else -> "unknown($direction)"
    }

    /** The facing turned around, as the cat fight names it. */
    fun reverse(direction: Int): Int = opposite(direction)
}
