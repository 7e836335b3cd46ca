// Stand-in for the engine library's rectangle (rs.lib.mp.pixi.Rectangle).
package rs.lib.mp.pixi

class Rectangle(var x: Float, var y: Float, @get:JvmName("widthValue") var width: Float, var height: Float) {
    val bottom: Float
        get() = y + height

    fun getWidth(): Float = width

    fun getRight(): Float = x + width
}
