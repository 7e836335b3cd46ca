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
}
