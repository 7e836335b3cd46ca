package n4

import core.Direction

/**
 * Direction helpers under the names the walk scripts use: 1 left, 2 right, 3 up, 4 down.
 */
object DirectionUtil {
    /** -1 for left, 1 otherwise. */
    fun toSign(direction: Int): Int = if (direction == 1) -1 else 1

    /**
     * Same as toSign. Up, down and any unknown value give 1, like right.
     */
    fun sign(direction: Int): Int = toSign(direction)

    /** The facing of a sign: 1 (left) for a negative one, 2 (right) otherwise. */
    fun fromSign(sign: Int): Int = if (sign < 0) 1 else 2

    /** The side behind an actor facing [direction]: the one it comes in from. */
    fun toSide(direction: Int): Int = Direction.opposite(direction)

    /**
     * opposite, flip and toSide are one call under three names.
     */
    fun opposite(direction: Int): Int = Direction.opposite(direction)

    fun flip(direction: Int): Int = Direction.opposite(direction)

    fun isVertical(direction: Int): Boolean = Direction.isVertical(direction)

    fun name(direction: Int): String = Direction.nameOf(direction)
}
