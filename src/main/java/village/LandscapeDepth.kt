package village

/** The depth range the village draws its actors in. */
object LandscapeDepth {
    /**
     * The deepest world z of the village (its back, the house front included); an actor drawn at
     * pseudo z past it is hidden behind everything, e.g. inside the house's door.
     */
    private const val MAX_Z = 1000f

    /**
     * This is a constant and is not read from the landscape.
     */
    fun maxZ(): Float = MAX_Z
}
