package village

import spine.actor.SpineActor

/**
 * The house, which the landscape draws at the depth of its door: actors drawn just above it
 * (grandpa peeking out) take [getPseudoZ] + 1. The door's actor is the last one a DoorController
 * made (one village is shown at a time).
 */
object HouseActor {
    /**
     * checkNotNull throws IllegalStateException when no door has been set.
     */
    internal var door: SpineActor? = null

    /** The depth the house is drawn at: the door actor's pseudo depth, or its world depth. */
    fun getPseudoZ(): Float {
        val door = checkNotNull(door) { "no house door" }
        // A NaN pseudo depth means none is set, so the world depth is used.
        return if (door.pseudoZ.isNaN()) door.worldZ else door.pseudoZ
    }
}
