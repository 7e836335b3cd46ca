package landscape

import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.TextureManager
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeContext
import yo.lib.mp.gl.landscape.core.Projector
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * The view that shows a landscape, described by [info], through [renderer].
 */
class LandscapeView(val renderer: Renderer, val info: LandscapeInfo) {
    /**
     * The stage is read once, when the view is built.
     */
    val stage = renderer.stage
    /**
     * The getter is renamed so it does not clash with getContext() on the JVM.
     */
    @get:JvmName("contextValue")
    val context = LandscapeContext()

    fun getContext(): LandscapeContext = context
    val camera = Camera()
    /**
     * Renamed for the same reason, here against getLandscape().
     */
    @get:JvmName("landscapeValue")
    lateinit var landscape: Landscape

    /** The model the view shows (moment, season, weather): its context. */
    val model: LandscapeContext
        get() = context

    /** The sky shown; [Sky.onChange] tells of its changes (a DeltaEvent, the wind among them). */
    val sky = Sky()

    class Sky {
        val onChange = rs.core.event.Signal<rs.core.event.DeltaEvent?>()
    }

    /** Projects world positions into this view, world x 0 at the middle of the screen; the landscape's projector. */
    val worldProjector = Projector(renderer).also { it.centerX = WIDTH / 2f }

    class Camera {
        var pixelsPerMeter = 100f
    }

    private val textures = TextureManager(renderer)
    private val viewport = Viewport()
    private val manifest = Manifest()

    /** The textures this view loads (atlases). */
    fun getTextureManager(): TextureManager = textures

    /** The wind the landscape shows: the context's. */
    fun getWind(): LandscapeContext.Weather.Wind = context.weather.wind

    /**
     * Throws until landscape has been assigned, because it is lateinit.
     */
    fun getLandscape(): Landscape = landscape

    /** The top of the view's display tree; it carries the view's lighting. */
    val root = Root(this)

    class Root(val view: LandscapeView) : rs.lib.mp.pixi.Container()

    /** How the landscape lights colour transforms. */
    fun lighting(): Lighting = Lighting(context)

    /**
     * Holds the context itself, so each call reads its current moment and weather.
     */
    class Lighting(private val context: LandscapeContext) {
        /** Lights [ct] for something [distance] meters away; [kind] is "ground" or "light". */
        fun applyTo(ct: FloatArray, distance: Float, kind: String) {
            context.computeColorTransform(ct, distance, kind)
        }
    }

    /** The loop the view's frames run on: the renderer's thread controller. */
    fun getMainLoop(): rs.lib.mp.thread.ThreadController = renderer.threadController

    /** The part of the view shown on screen. */
    fun getViewport(): Viewport = viewport

    /** What the landscape's art declares: its size. */
    fun manifest(): Manifest = manifest

    class Viewport {
        /**
         * The bounds start at the origin and span the whole art.
         */
        val bounds = Rectangle(0f, 0f, WIDTH, HEIGHT)
        val camera = ViewportCamera()

        /** Device pixels per view pixel. */
        var pixelRatio = 1f

        /** How the view lights colour transforms. */
        lateinit var lightModel: Lighting
    }

    class Manifest {
        val dimensions = Dimensions()
    }

    class Dimensions {
        fun width(): Float = WIDTH

        fun height(): Float = HEIGHT
    }

    /**
     * The bounds, the dimensions, the camera and the projector's centre all read these two
     * constants. Changing them resizes all of them together.
     */
    companion object {
        /** The size of the landscape's art and of the screen showing it, in view pixels. */
        const val WIDTH = 1600f
        const val HEIGHT = 900f
    }

    /**
     * This init runs after the property initializers above, so context already exists when
     * lighting() captures it. The lateinit lightModel is set before anything can read it.
     */
    init {
        viewport.lightModel = lighting()
    }

    /** What the screen shows: [center] of the art, [zoom]ed; [update] applies the values set, [invalidate] asks for a redraw. */
    class ViewportCamera {
        val width = WIDTH
        val height = HEIGHT
        /**
         * Starts at the middle of the art, (800, 450).
         */
        var center = geom.Point(WIDTH / 2f, HEIGHT / 2f)
        var zoom = 1f
        /**
         * Only invalidate() can change this, and only to true.
         */
        var dirty = false
            private set

        /** The stand-in renderer draws nothing; the values set apply from the next frame. */
        fun update() {
        }

        fun invalidate() {
            dirty = true
        }
    }
}
