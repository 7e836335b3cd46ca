package util

import kotlin.random.Random

/**
 * Facing directions of actors (1 faces left, 2 faces right) as scenes use them.
 */
object Directions {
    /** Left or right, at random. */
    fun randomDirection(): Int = if (Random.nextBoolean()) 1 else 2

    /** -1 for facing left, 1 otherwise. */
    fun toSign(direction: Int): Float = directionSign(direction)

    /** The other facing. */
    fun opposite(direction: Int): Int = oppositeDirection(direction)

    /** The same as [toSign]. */
    fun sign(direction: Int): Float = toSign(direction)
}
