package geom

/**
 * A 2D point, its coordinates in [coords] (x, y).
 */
class Point(x: Float, y: Float) {
    val coords = floatArrayOf(x, y)
    val values: FloatArray get() = coords

    /** A copy of [p]. */
    constructor(p: Point) : this(p.coords[0], p.coords[1])

    /** The point (v, v). */
    constructor(v: Float) : this(v, v)

    /** The same array as [coords]. */
    val v: FloatArray
        get() = coords

    operator fun minus(other: Point): Point = Point(coords[0] - other.coords[0], coords[1] - other.coords[1])
}
