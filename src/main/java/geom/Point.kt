package geom

/**
 * A 2D point, its coordinates in [coords] (x, y).
 */
class Point(x: Float, y: Float) {
    val coords = floatArrayOf(x, y)
    val values: FloatArray get() = coords

    /** A copy of [p]. */
    constructor(p: Point) : this(p.coords[0], p.coords[1])
}
