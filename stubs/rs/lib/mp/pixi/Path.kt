// Stand-in for the engine library's path (rs.lib.mp.pixi.Path): a polyline through points, of a
// width, coloured as a whole or per point, or textured. Nothing is drawn.
package rs.lib.mp.pixi

import geom.Point
import math.Color2
import kotlin.math.hypot

/** [textured] is true for the paths that get a texture. */
@Suppress("UNUSED_PARAMETER")
open class Path(renderer: Renderer, container: Container, textured: Boolean = false) : DisplayObject() {
    private var points = arrayOf<Point>()
    private var colors = arrayOf<Color2>()
    private var color = 0
    private var width = 1f
    private var mode = 0
    private var texture: Texture? = null

    /** The points, kept as given: callers move them by writing into [getPoints]. */
    fun setPoints(value: Array<Point>) {
        points = value
    }

    fun getPoints(): Array<Point> = points

    /** The sum of the distances between consecutive points. */
    fun getLength(): Float = points.toList().zipWithNext { a, b ->
        hypot(b.coords[0] - a.coords[0], b.coords[1] - a.coords[1])
    }.sum()

    /** 0xRRGGBB for the whole path. */
    fun setColor(value: Int) {
        color = value
    }

    /** One colour per point. */
    fun setColors(value: Array<Color2>) {
        colors = value
    }

    fun setWidth(value: Float) {
        width = value
    }

    /** The drawing mode (the code uses 4). */
    fun setMode(value: Int) {
        mode = value
    }

    fun setTexture(value: Texture?) {
        texture = value
    }

    /** Removes every point. */
    fun clear() {
        points = arrayOf()
        colors = arrayOf()
    }
}
