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
    /**
     * One cache per landscape, shared by the spine objects its actors make from it.
     */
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

    /** The part of the view shown on screen: its camera, pixel ratio and light model. */
    val viewport: LandscapeView.Viewport
        get() = view.getViewport()

    /** The model the landscape shows: the view's (its effects among it). */
    val model: LandscapeContext
        get() = view.model

    /** The fog over the distance. */
    val fog = Fog()

    /** The landscape's lamps. */
    val lights = Lights()

    /** Rain or snow falling over the landscape. */
    val precipitation = Precipitation()

    /** Fog from [start] meters away, full at [end]. */
    class Fog {
        var start = 0f
            private set
        var end = 0f
            private set

        // Renamed on the JVM because the private property setter already takes the name setStart.
        @JvmName("start")
        fun setStart(value: Float) {
            start = value
        }

        // Renamed for the same clash with the private setEnd.
        @JvmName("end")
        fun setEnd(value: Float) {
            end = value
        }
    }

    class Lights {
        /**
         * Exactly four lamps, made once; the list's size is fixed.
         */
        val items = List(4) { Light() }
    }

    class Light {
        val control = LightControl()
    }

    /** A lamp: lit by the time of day unless [isManual], then lit only as set. */
    class LightControl {
        var isManual = false
        var on = true
            private set

        /**
         * Renamed to turnOn because the private property setter takes setOn.
         */
        @JvmName("turnOn")
        fun setOn(value: Boolean) {
            on = value
        }
    }

    class Precipitation {
        var intensity = 0f
            private set

        /**
         * Renamed because the private property setter takes setIntensity.
         */
        @JvmName("intensity")
        fun setIntensity(value: Float) {
            intensity = value
        }
    }
}
