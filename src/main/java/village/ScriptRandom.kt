package village

import kotlin.random.Random

/**
 * A script's random source (ScriptSpineActor.scriptRandom): the script's own seeded Random with
 * the range and chance helpers the scenes call.
 */
class ScriptRandom(private val source: Random) : Random() {
    /**
     * Every draw comes from source, so a seeded source repeats the same scene choices.
     */
    override fun nextBits(bitCount: Int): Int = source.nextBits(bitCount)

    /** A whole number from [min] to [max], both included ("2 to 5 times"). */
    fun nextIntInRange(min: Int, max: Int): Int = nextInt(min, max + 1)

    /**
     * Same as nextIntInRange; both bounds are included.
     */
    fun nextInRange(min: Int, max: Int): Int = nextIntInRange(min, max)

    /** True with probability [chance]; a coin toss by default. */
    fun rollChance(chance: Float = 0.5f): Boolean = nextFloat() < chance
}
