package l6

import geom.Point
import v6.Segment

/** Plane geometry on world ground points (x, z). */
object GeometryUtils {
    /**
     * Whether [point] lies beyond the line through [segment]: on its right, looking from start to
     * end. A border walked counterclockwise (z growing away from the viewer) has its outside there.
     */
    fun isBeyond(segment: Segment, point: Point): Boolean {
        val dx = segment.end.coords[0] - segment.start.coords[0]
        val dy = segment.end.coords[1] - segment.start.coords[1]
        val px = point.coords[0] - segment.start.coords[0]
        val py = point.coords[1] - segment.start.coords[1]
        // The sign of the cross product picks the side. A point exactly on the line gives 0 and is
        // not beyond.
        return dx * py - dy * px < 0f
    }
}
