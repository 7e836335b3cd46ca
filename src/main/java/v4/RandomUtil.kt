package v4

import kotlin.random.Random

/** Random picks. */
object RandomUtil {
    /** A float from [min] (inclusive) to [max] (exclusive). */
    fun range(min: Float, max: Float): Float = min + Random.nextFloat() * (max - min)

    /** A long from [min] to [max], both inclusive. */
    fun range(min: Long, max: Long): Long = Random.nextLong(min, max + 1)

    fun randomFloat(min: Float, max: Float): Float = range(min, max)
}
