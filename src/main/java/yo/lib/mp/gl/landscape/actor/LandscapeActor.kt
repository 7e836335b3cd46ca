package yo.lib.mp.gl.landscape.actor

import core.Direction
import geom.Point
import geom.Vector2
import landscape.LandscapeView
import rs.core.event.Signal
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.gl.actor.Actor2dEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rectangle
import script.ScreenHost
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeContext

/**
 * An actor living in a landscape: it knows its view, runs one script at a time and ticks it.
 */
open class LandscapeActor(val landscapeView: LandscapeView, content: DisplayObject) : Actor(content) {
    val landscape: Landscape
        get() = landscapeView.landscape
    val context: LandscapeContext
        get() = landscapeView.context

    /** The script running, until it finishes. */
    @get:JvmName("scriptValue")
    var script: ScreenHost? = null
        private set
    /**
     * The property getter is renamed scriptValue on the JVM so this getter keeps the plain name.
     */
    fun getScript(): ScreenHost? = script

    /** Horizontal velocity. */
    var vx = 0f
    var hitRect: Rectangle? = null

    /** Left edge, width and height, set from the measured content. */
    val bounds = Rectangle(0f, 0f, 0f, 0f)

    /** Depth override; NaN uses worldZ. */
    var pseudoZ = Float.NaN
        /**
         * The setter is renamed on the JVM so it doesn't clash with setPseudoZ below.
         */
        @JvmName("pseudoZAssign") set
    var flipped = false
        private set

    /** Whether [exited] disposes the actor. */
    var toDisposeOnExit = true
    val onExit = Signal<Actor2dEvent>()

    /**
     * Depth in meters: worldZ 600 at 50 pixels per meter gives 12.
     */
    @get:JvmName("distanceMetersValue")
    val distanceMeters: Float
        get() = worldZ / landscapeView.camera.pixelsPerMeter
    fun getDistanceMeters(): Float = distanceMeters

    /** The scale the actor is shown at. */
    @get:JvmName("screenScaleValue")
    val screenScale: Float
        get() = scale
    fun getScreenScale(): Float = screenScale

    val worldPositionXY: Vector2
        get() = Vector2(worldX, worldY)

    fun setWorldPositionXZ(position: Point) {
        worldPositionXZ = position
    }

    /** The view x the actor is seen at; setting it moves worldX, keeping the depth. */
    @set:JvmName("screenXAssign")
    var screenX: Float
        get() = landscapeView.worldProjector.projectX(worldX, worldZ)
        set(value) {
            // Unprojects at the current depth, so set worldZ first when moving both.
            worldX = landscapeView.worldProjector.unprojectX(value, worldZ)
        }
    override fun setScreenX(value: Float) { screenX = value }

    fun setPseudoZ(value: Float) {
        pseudoZ = value
    }

    /** Mirrors the content horizontally. */
    fun setFlipX(value: Boolean) {
        flipped = value
    }

    fun setXLeft(value: Float) {
        bounds.x = value
    }

    fun setWidth(value: Float) {
        bounds.width = value
    }

    fun setHeight(value: Float) {
        bounds.height = value
    }

    /** Runs [script] on this actor, cancelling the one running; [callback] follows its finish. */
    fun runScript(script: ScreenHost, callback: ((ScreenHost) -> Unit)? = null) {
        // The identity check in the finish handler keeps a late finish of the old script from
        // clearing the new one.
        this.script?.cancel()
        this.script = script
        // The actor is set before start, so the script reaches it from its first step.
        script.actor = this
        script.onFinishSignal.add {
            if (this.script === script) this.script = null
            // Runs after the field is cleared and before doScriptFinish, so a callback may start
            // the next script.
            callback?.invoke(script)
            doScriptFinish(script)
        }
        script.start()
    }

    /** A script that ran on this actor has finished (or was cancelled). */
    protected open fun doScriptFinish(script: ScreenHost) {
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        // The script ticks after the actor's own tick.
        script?.tick(dt)
    }

    /** The actor has left the landscape. */
    open fun exited() {
        onExit.dispatch(Actor2dEvent(this))
        // onExit listeners run before disposal.
        if (toDisposeOnExit) dispose()
    }

    override fun doDispose() {
        // The script is cancelled before the base disposal.
        script?.cancel()
        super.doDispose()
    }

    /**
     * The world x just off screen on the [direction] side (1 left, 2 right) at depth [worldZ]:
     * the viewport's edge seen through the view's projector, with a margin of 100 plus half the
     * actor's width beyond it.
     */
    fun getOffViewportWorldX(direction: Int, worldZ: Float = this.worldZ): Float {
        val viewport = landscapeView.getViewport().bounds
        val edgeViewX = if (direction == 1) viewport.x else viewport.x + viewport.width
        val edgeX = landscapeView.worldProjector.unprojectX(edgeViewX, worldZ)
        // The margin plus half the width lies beyond the edge: a width of 80 puts the x 140 past
        // it.
        return edgeX + Direction.sign(direction) * (OFF_VIEWPORT_MARGIN + bounds.width / 2f)
    }

    /** The world x of the viewport's edge on the [direction] side (1 left, 2 right) at depth [worldZ]. */
    fun getViewportSideWorldX(direction: Int, worldZ: Float = this.worldZ): Float {
        val viewport = landscapeView.getViewport().bounds
        val edgeViewX = if (direction == 1) viewport.x else viewport.x + viewport.width
        return landscapeView.worldProjector.unprojectX(edgeViewX, worldZ)
    }

    /** The width the actor is shown at, in view pixels. */
    val screenWidth: Float
        get() = bounds.width

    /** Whether any of the actor is inside the viewport, seen at its view x. */
    val isOnScreen: Boolean
        get() {
            val viewport = landscapeView.getViewport().bounds
            val half = bounds.width / 2f
            // Overlap on half-widths: the actor counts as on screen until its whole width is past
            // an edge.
            return screenX + half >= viewport.x && screenX - half <= viewport.x + viewport.width
        }

    companion object {
        private const val OFF_VIEWPORT_MARGIN = 100f
    }

    /** The drawing layer among actors at one depth: a higher one is drawn over a lower (0 unless set). */
    var drawLayer = 0
        private set

    fun setLayer(value: Int) {
        drawLayer = value
    }
}
