package distance

import village.HumanType

/** How close the dog comes to each human on the bench, in world units. */
object Distances {
    private val humans = mapOf(
        HumanType.GRANDPA to 40,
        HumanType.GRANDMA to 30,
    )

    /**
     * The same read-only map on every call.
     */
    fun humanDistances(): Map<HumanType, Int> = humans
}
