package geom

/**
 * A 2D vector, its coordinates in [coords] (x, y).
 */
class Vector2(x: Float, y: Float) {
    val coords = floatArrayOf(x, y)

    operator fun times(k: Float): Vector2 = Vector2(coords[0] * k, coords[1] * k)

    /**
     * Vector plus vector stays a Vector2; plus a Point, below, gives a Point.
     */
    operator fun plus(other: Vector2): Vector2 = Vector2(coords[0] + other.coords[0], coords[1] + other.coords[1])

    /** The same array as [coords], for callers that read it through a call. */
    fun coords(): FloatArray = coords

    /** This position moved by [offset]; a point. */
    operator fun plus(offset: Point): Point = Point(coords[0] + offset.coords[0], coords[1] + offset.coords[1])
}
