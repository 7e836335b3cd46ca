package village

/**
 * Where things stand at the house: the milk bowl at its door (world x 0).
 */
object HouseLayout {
    /**
     * Both depths derive from this: the bowl is at 1210 and grandma is drawn at 1209.
     */
    private const val BOWL_WORLD_Z = 1210f

    /** The bowl's depth: the house door's (walk-graph node 2, VillagePaths). */
    fun bowlWorldZ(): Float = BOWL_WORLD_Z

    /** The depth grandma is drawn at while she bends over the bowl: just in front of it. */
    fun bowlPseudoZ(): Float = BOWL_WORLD_Z - 1f
}
