package app.command

import geom.Point

/**
 * A walk to the world point [target] (x, z), as MoveToCommand, set up by what the mushroom walk
 * asks: end exactly on the point, turn while walking rather than first, stop at the end.
 */
class Actor(target: Point) : MoveToCommand(target) {
    /**
     * This is stored and set, nothing more.
     */
    private var exactTarget = false

    fun setExactTarget(value: Boolean) {
        exactTarget = value
    }

    /** false: no turn on the spot before setting off. */
    fun setTurnFirst(value: Boolean) {
        // Inverted: turnFirst true means noTurn false.
        setNoTurn(!value)
    }

    /** true: slow down to stand at the point instead of walking on through it. */
    fun setStopAtTarget(value: Boolean) {
        // Inverted: stopAtTarget true means noSlowdown false.
        setNoSlowdown(!value)
    }
}
