package geom

/**
 * A 2D point, its coordinates in [coords] (x, y).
 */
class Point(x: Float, y: Float) {
    /**
     * Renamed on the JVM so the property getter does not clash with the getCoords() function
     * below.
     */
    @get:JvmName("coordsArray")
    val coords = floatArrayOf(x, y)
    /**
     * Returns the backing array itself, so writing into it moves this point.
     */
    fun getCoords(): FloatArray = coords
    val values: FloatArray get() = coords

    /** A copy of [p]. */
    constructor(p: Point) : this(p.coords[0], p.coords[1])

    /** The point (v, v). */
    constructor(v: Float) : this(v, v)

    /** The point (0, 0). */
    constructor() : this(0f, 0f)

    /** The same array as [coords]. */
    val data: FloatArray
        get() = coords

    /** This point with both coordinates multiplied by [k]. */
    fun scale(k: Float): Point = Point(coords[0] * k, coords[1] * k)

    fun mul(k: Float): Point = scale(k)

    /**
     * A new point with its own array; the operators below also return new points and leave this
     * one unchanged.
     */
    fun copy(): Point = Point(this)

    /** The same array as [coords]. */
    val v: FloatArray
        get() = coords

    /** The same array as [coords]. */
    val point: FloatArray
        get() = coords

    operator fun minus(other: Point): Point = Point(coords[0] - other.coords[0], coords[1] - other.coords[1])

    operator fun get(index: Int): Float = coords[index]

    fun add(other: Point): Point = Point(coords[0] + other.coords[0], coords[1] + other.coords[1])

    fun sub(other: Point): Point = Point(coords[0] - other.coords[0], coords[1] - other.coords[1])

    /** This point scaled to length 1; the zero point stays zero. */
    fun normalize(): Point {
        // For example, (3, 4) has length 5 and normalizes to (0.6, 0.8).
        val length = kotlin.math.sqrt(coords[0] * coords[0] + coords[1] * coords[1])
        // Without this check, 0 / 0 would give NaN coordinates.
        if (length == 0f) return Point(0f, 0f)
        return Point(coords[0] / length, coords[1] / length)
    }

    /**
     * Int coordinates become Float; values above 2^24 lose precision.
     */
    constructor(x: Int, y: Int) : this(x.toFloat(), y.toFloat())

    /** The same array as [coords], for callers that read it through a call. */
    fun coords(): FloatArray = coords

    fun values(): FloatArray = coords

    fun toArray(): FloatArray = coords

    operator fun plus(other: Point): Point = add(other)

    /**
     * A Vector2 subtracted from a point gives a Point, not a Vector2.
     */
    operator fun minus(other: Vector2): Point = Point(coords[0] - other.coords[0], coords[1] - other.coords[1])

    operator fun times(k: Float): Point = Point(coords[0] * k, coords[1] * k)

    fun subtract(other: Point): Point = sub(other)

    /** Both coordinates made non-negative. */
    fun abs(): Point = Point(kotlin.math.abs(coords[0]), kotlin.math.abs(coords[1]))

    /** This point turned by [angle] radians about the origin (clockwise, y growing downwards). */
    fun rotate(angle: Float): Point {
        val c = kotlin.math.cos(angle)
        val s = kotlin.math.sin(angle)
        // Turning (1, 0) by pi/2 gives about (0, 1).
        return Point(coords[0] * c - coords[1] * s, coords[0] * s + coords[1] * c)
    }

    fun scaledBy(k: Float): Point = scale(k)
}
