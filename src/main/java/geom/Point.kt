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

    operator fun get(index: Int): Float = coords[index]

    fun add(other: Point): Point = Point(coords[0] + other.coords[0], coords[1] + other.coords[1])

    fun sub(other: Point): Point = Point(coords[0] - other.coords[0], coords[1] - other.coords[1])

    /** This point scaled to length 1; the zero point stays zero. */
    fun normalize(): Point {
        val length = kotlin.math.sqrt(coords[0] * coords[0] + coords[1] * coords[1])
        if (length == 0f) return Point(0f, 0f)
        return Point(coords[0] / length, coords[1] / length)
    }

    /** The coordinates (x, y), the same array as [coords]. */
    fun toArray(): FloatArray = coords
}
