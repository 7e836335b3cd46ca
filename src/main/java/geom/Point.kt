package geom

/**
 * A 2D point, its coordinates in [coords] (x, y).
 */
class Point(x: Float, y: Float) {
    val coords = floatArrayOf(x, y)

    /** The point (v, v). */
    constructor(v: Float) : this(v, v)

    /** The same array as [coords]. */
    val v: FloatArray
        get() = coords

    operator fun minus(other: Point): Point = Point(coords[0] - other.coords[0], coords[1] - other.coords[1])

    /** The coordinates under the name the actors' scripts use. */
    val values: FloatArray
        get() = coords
}
