package geom

/**
 * A 2D point, its coordinates in [coords] (x, y).
 */
class Point(x: Float, y: Float) {
    val coords = floatArrayOf(x, y)

    /** A point with both coordinates [value]. */
    constructor(value: Float) : this(value, value)

    /** The coordinates under their short name. */
    val v: FloatArray
        get() = coords

    operator fun get(index: Int): Float = coords[index]

    fun add(other: Point): Point = Point(coords[0] + other.coords[0], coords[1] + other.coords[1])

    fun sub(other: Point): Point = Point(coords[0] - other.coords[0], coords[1] - other.coords[1])

    /** This point scaled to length 1; the zero point stays zero. */
    fun normalize(): Point {
        val length = kotlin.math.sqrt(coords[0] * coords[0] + coords[1] * coords[1])
        if (length == 0f) return Point(0f, 0f)
        return Point(coords[0] / length, coords[1] / length)
    }
}
