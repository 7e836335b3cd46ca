// Stand-in for the engine library's landscape projector (yo.lib.mp.gl.landscape.core.Projector):
// a pinhole camera [height] above the ground, looking along +z, mapping world (x, y up, z depth)
// to view (x, y down) and back. Any consistent perspective serves the code (callers keep z >= 1e-6).
package yo.lib.mp.gl.landscape.core

import geom.Point
import rs.lib.mp.pixi.Renderer

class Projector(val renderer: Renderer) {
    var focalLength = 1000f
    var height = 150f
    var centerX = 0f
    var horizonY = 0f

    fun projectX(x: Float, z: Float): Float = centerX + x * focalLength / z

    fun projectY(y: Float, z: Float): Float = horizonY + (height - y) * focalLength / z

    fun unprojectX(viewX: Float, z: Float): Float = (viewX - centerX) * z / focalLength

    fun unprojectY(viewY: Float, z: Float): Float = height - (viewY - horizonY) * z / focalLength

    /** The depth of the ground point seen at [viewY]. */
    fun findZ(viewY: Float): Float = height * focalLength / (viewY - horizonY)

    /** The view position of the ground point (x, z). */
    fun project(ground: Point): Point = project(ground.coords[0], 0f, ground.coords[1])

    fun project(x: Float, y: Float, z: Float): Point = Point(projectX(x, z), projectY(y, z))

    /** The ground point (x, z) seen at [view]. */
    fun unproject(view: Point): Point {
        val z = findZ(view.coords[1])
        return Point(unprojectX(view.coords[0], z), z)
    }
}
