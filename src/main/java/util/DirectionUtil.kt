package util

/** -1 for direction 1 (facing left), 1 otherwise. */
fun directionSign(direction: Int): Float = if (direction == 1) -1f else 1f

/** The other facing: 1 (left) and 2 (right) swap. */
fun oppositeDirection(direction: Int): Int = if (direction == 1) 2 else 1
