// Stand-in for the engine library's line shape (rs.lib.mp.pixi.LineShape): a straight line from a
// start to an end point. Nothing is drawn.
package rs.lib.mp.pixi

import geom.Point

class LineShape : DisplayObject() {
    private var start = Point(0f, 0f)
    private var end = Point(0f, 0f)

    fun setStart(value: Point) {
        start = value
    }

    fun setEnd(value: Point) {
        end = value
    }
}
