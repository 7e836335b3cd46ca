// Stand-in for the engine library's rectangle (rs.lib.mp.pixi.Rectangle).
package rs.lib.mp.pixi

class Rectangle(var x: Float, var y: Float, var width: Float, var height: Float) {
    val bottom: Float
        get() = y + height
}
