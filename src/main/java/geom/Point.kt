package geom

/**
 * A 2D point, its coordinates in [coords] (x, y).
 */
class Point(x: Float, y: Float) {
    val coords = floatArrayOf(x, y)

    /** The point (v, v). */
    constructor(v: Float) : this(v, v)
}
