package village

/** Fixed values of the village scenes. */
object SceneConfig {
    /** The draw depth of the house, which the cat on its roof is drawn just in front of. */
    private const val HOUSE_PSEUDO_Z = 1150f

    /**
     * A function, so callers read the house depth without reaching the private constant.
     */
    fun basePseudoZ(): Float = HOUSE_PSEUDO_Z
}
