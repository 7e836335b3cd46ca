// Stand-in for the engine library's convex shape (rs.lib.mp.pixi.Convex): a convex polygon filled
// with a colour or a texture mapped by its uvs. Nothing is drawn.
package rs.lib.mp.pixi

import geom.Point

class Convex : DisplayObject() {
    private var points = arrayOf<Point>()
    private var uvs = arrayOf<Point>()
    private var color = 0
    private var texture: Texture? = null

    /** The vertices, in order. */
    fun setPoints(value: Array<Point>) {
        points = value
    }

    fun getPoints(): Array<Point> = points

    /** One texture coordinate per vertex. */
    fun setUvs(value: Array<Point>) {
        uvs = value
    }

    /** 0xRRGGBB. */
    fun setColor(value: Int) {
        color = value
    }

    fun setTexture(value: Texture?) {
        texture = value
    }
}
