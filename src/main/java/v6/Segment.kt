package v6

import geom.Point
import kotlin.math.hypot

/** A straight piece of ground from [start] to [end] (world x, z). */
class Segment(start: Point, end: Point) {
    var start = start
        private set
    var end = end
        private set

    val length: Float
        get() = hypot(end.coords[0] - start.coords[0], end.coords[1] - start.coords[1])

    /**
     * The new Points mean the copy shares no Point with this segment.
     */
    fun copy(): Segment = Segment(Point(start.coords[0], start.coords[1]), Point(end.coords[0], end.coords[1]))

    /** Moves [end] [distance] further along the segment (back towards [start] when negative). */
    fun extend(distance: Float) {
        val l = length
        // A zero-length segment has no direction, and dividing by l would give NaN or infinity, so
        // it is left as it is.
        if (l == 0f) return
        // For example, length 5 and distance 2 give k = 1.4, and end lands 7 from start. A
        // distance of -5 puts end on start.
        val k = (l + distance) / l
        scale(k)
    }

    /** Moves [end] to [start] + [factor] x (end - start). */
    fun scale(factor: Float) {
        // A new Point is assigned rather than its coords written to, so a Point held elsewhere
        // keeps its values.
        end = Point(
            start.coords[0] + (end.coords[0] - start.coords[0]) * factor,
            start.coords[1] + (end.coords[1] - start.coords[1]) * factor,
        )
    }

    /** The dot product of the two segments' directions (end - start). */
    fun dot(other: Segment): Float =
        (end.coords[0] - start.coords[0]) * (other.end.coords[0] - other.start.coords[0]) +
            (end.coords[1] - start.coords[1]) * (other.end.coords[1] - other.start.coords[1])

    /**
     * Where this segment crosses the line through [other]: the fraction of the way from [start]
     * to [end] (0..1); null when they are parallel or the crossing lies off this segment.
     */
    fun intersect(other: Segment): Float? {
        val dx = end.coords[0] - start.coords[0]
        val dy = end.coords[1] - start.coords[1]
        val ox = other.end.coords[0] - other.start.coords[0]
        val oy = other.end.coords[1] - other.start.coords[1]
        // This is the cross product of the two directions. Zero means they are parallel or one has
        // zero length.
        val denominator = dx * oy - dy * ox
        if (denominator == 0f) return null
        // Solves start + t·d = other.start + u·o for t. u is not limited, so other is treated as
        // an endless line. For example, (0,0)->(2,0) against (1,-1)->(1,1) gives 4 as the
        // denominator and t = 0.5.
        val t = ((other.start.coords[0] - start.coords[0]) * oy - (other.start.coords[1] - start.coords[1]) * ox) / denominator
        return if (t in 0f..1f) t else null
    }

    override fun toString(): String =
        "Segment((${start.coords[0]}, ${start.coords[1]}) -> (${end.coords[0]}, ${end.coords[1]}))"
}
