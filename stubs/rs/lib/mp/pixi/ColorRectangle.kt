// Stand-in for the engine library's colour rectangle (rs.lib.mp.pixi.ColorRectangle): a container
// filled with one colour over its bounds. Nothing is drawn.
package rs.lib.mp.pixi

class ColorRectangle : Container() {
    private val bounds = Rectangle(0f, 0f, 0f, 0f)

    /** 0xRRGGBB. */
    private var color = 0

    fun setX(value: Float) {
        bounds.x = value
    }

    fun setY(value: Float) {
        bounds.y = value
    }

    fun setWidth(value: Float) {
        bounds.width = value
    }

    fun getWidth(): Float = bounds.width

    fun setHeight(value: Float) {
        bounds.height = value
    }

    fun getHeight(): Float = bounds.height

    fun setColor(value: Int) {
        color = value
    }
}
