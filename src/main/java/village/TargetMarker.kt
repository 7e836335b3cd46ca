package village

import geom.Point
import landscape.LandscapeView
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.ColorRectangle

/**
 * A debug marker drawn at a walk target: a small square on the walk plane.
 */
class TargetMarker(val landscapeView: LandscapeView) : Actor(createSquare()) {
    init {
        name = "target_marker"
    }

    /** Puts the marker at (x, z) of [position]. */
    fun setWorldPositionXZ(position: Point) {
        // coords[1] is the depth on the walk plane, and it becomes worldZ.
        worldX = position.coords[0]
        worldZ = position.coords[1]
    }

    companion object {
        private const val SIZE = 10f

        private fun createSquare(): ColorRectangle {
            val square = ColorRectangle()
            // Shifting by half the size centres the 10 by 10 square on the position, spanning -5
            // to 5.
            square.setX(-SIZE / 2f)
            square.setY(-SIZE / 2f)
            square.setWidth(SIZE)
            square.setHeight(SIZE)
            square.setColor(0xFF0000)
            return square
        }
    }
}
