package landscape

import rs.lib.mp.pixi.Renderer
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeContext
import yo.lib.mp.gl.landscape.core.Projector
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * The view that shows a landscape, described by [info], through [renderer].
 */
class LandscapeView(val renderer: Renderer, val info: LandscapeInfo) {
    val stage = renderer.stage
    val context = LandscapeContext()
    val camera = Camera()
    lateinit var landscape: Landscape

    /** Projects world positions into this view; the landscape's projector. */
    val worldProjector = Projector(renderer)

    class Camera {
        var pixelsPerMeter = 100f
    }
}
