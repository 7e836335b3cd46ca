// Stand-in for the engine library's trail line (rs.lib.mp.pixi.TrailLine): a path under
// [container] through an actor's recent positions, projected by [projector], with a line width
// and an alpha. Nothing is drawn.
package rs.lib.mp.pixi

import yo.lib.mp.gl.landscape.core.Projector

class TrailLine(val projector: Projector, container: Container) : Path(projector.renderer, container) {
    var alpha = 1f
        private set
    var lineWidth = 1f
        private set

    fun setAlpha(value: Float) {
        alpha = value
    }

    fun setLineWidth(value: Float) {
        lineWidth = value
        setWidth(value)
    }
}
