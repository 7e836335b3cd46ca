package random

import kotlin.random.Random

/** A random source that repeats the same sequence for the same [seed]. */
class SeededRandom(seed: Int) {
    /**
     * Kotlin's Random(seed) gives the same sequence for the same seed.
     */
    private val random = Random(seed)

    /** A value from 0 (inclusive) to [until] (exclusive). */
    fun nextInt(until: Int): Int = random.nextInt(until)
}
