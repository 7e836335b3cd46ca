package yo.lib.mp.gl.landscape.core

import landscape.LandscapeView
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.spine.SpineCache

/**
 * The landscape shown in [view], its art under [resourcePath] ("assets://" loads from the app's
 * assets, anything else is downloaded).
 */
open class Landscape(val view: LandscapeView, @get:JvmName("resourcePathValue") val resourcePath: String) {
    val renderer = view.renderer
    val threadController = renderer.threadController
    val spineCache = SpineCache()
    val context = view.context
    val info = view.info

    /** Where the landscape keeps its stored values (timestamps): its info. */
    val storage = info
    val projector = view.worldProjector

    /** Told when the view of the landscape moves or is resized. */
    val onTransformChange = rs.core.event.SimpleSignal()

    fun getResourcePath(): String = resourcePath

    /** The landscape's extent in view pixels: its art's size. */
    fun getBounds(): Rectangle =
        Rectangle(0f, 0f, view.manifest().dimensions.width(), view.manifest().dimensions.height())

    /** Lets go of loaded art nothing shows any more; the stand-in's loads hold nothing. */
    fun releaseResources() {
    }
}
