package walk

/**
 * The x bounds of the village walk area, the same on every level.
 */
object WalkBounds {
    /**
     * Every level's XRange reads these, so changing them moves all levels' ends and transition
     * points.
     */
    private const val LEFT = -1200f
    private const val RIGHT = 1200f

    @JvmStatic
    fun getLeft(): Float = LEFT

    @JvmStatic
    fun getRight(): Float = RIGHT
}
