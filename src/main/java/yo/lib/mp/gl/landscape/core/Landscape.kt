package yo.lib.mp.gl.landscape.core

import landscape.LandscapeView
import rs.lib.mp.spine.SpineCache

/**
 * The landscape shown in [view], its art under [resourcePath] ("assets://" loads from the app's
 * assets, anything else is downloaded).
 */
open class Landscape(val view: LandscapeView, val resourcePath: String) {
    val renderer = view.renderer
    val threadController = renderer.threadController
    val spineCache = SpineCache()
    val context = view.context
    val info = view.info
    val projector = view.worldProjector
}
