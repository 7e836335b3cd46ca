package geom

/**
 * A 2D point, its coordinates in [coords] (x, y).
 */
class Point(x: Float, y: Float) {
    val coords = floatArrayOf(x, y)

    /** The coordinates under the name the actors' scripts use. */
    val values: FloatArray
        get() = coords
}
