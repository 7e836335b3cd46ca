package app.grandpa

/**
 * What grandpa pulls out of the water: fish (the gold fish last, the only one that glares) and the
 * garbage of a failed catch.
 */
object FishingLoot {
    /**
     * The gold fish stays at the end of the list.
     */
    private val fish = listOf("fish_1", "fish_2", "fish_3", "gold_fish")
    private val garbage = listOf("banka", "boot", "cola")

    /**
     * Both methods return the same read-only list on every call.
     */
    fun fishNames(): List<String> = fish

    fun garbageNames(): List<String> = garbage
}
