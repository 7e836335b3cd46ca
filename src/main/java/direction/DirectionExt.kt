package direction

import util.directionSign as signOf
import util.oppositeDirection

/** The other horizontal direction: 1 (left) <-> 2 (right). */
fun Int.opposite(): Int = oppositeDirection(this)

/** -1 for direction 1 (left), +1 otherwise. */
fun Int.directionSign(): Float = signOf(this)
