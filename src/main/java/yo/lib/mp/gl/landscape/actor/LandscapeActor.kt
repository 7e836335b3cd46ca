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
    var script: ScreenHost? = null
        private set

    /** Horizontal velocity. */
    var vx = 0f
    var hitRect: Rectangle? = null

    /** Left edge, width and height, set from the measured content. */
    val bounds = Rectangle(0f, 0f, 0f, 0f)

    /** Depth override; NaN uses worldZ. */
    var pseudoZ = Float.NaN
        private set
    var flipped = false
        private set

    /** Whether [exited] disposes the actor. */
    var toDisposeOnExit = true
    val onExit = Signal<Actor2dEvent>()

    val distanceMeters: Float
        get() = worldZ / landscapeView.camera.pixelsPerMeter

    /** The scale the actor is shown at. */
    val screenScale: Float
        get() = scale

    val worldPositionXY: Vector2
        get() = Vector2(worldX, worldY)

    /** World x and z as a point. */
    var worldPositionXZ: Point
        get() = Point(worldX, worldZ)
        @JvmName("assignWorldPositionXZ") set(value) {
            worldX = value.coords[0]
            worldZ = value.coords[1]
        }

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
        this.script?.cancel()
        this.script = script
        script.actor = this
        script.onFinishSignal.add {
            if (this.script === script) this.script = null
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
        script?.tick(dt)
    }

    /** The actor has left the landscape. */
    open fun exited() {
        onExit.dispatch(Actor2dEvent(this))
        if (toDisposeOnExit) dispose()
    }

    override fun doDispose() {
        script?.cancel()
        super.doDispose()
    }

    /**
     * The world x just off screen on the [direction] side (1 left, 2 right) at depth [worldZ]. The
     * view is centred on x 0 and widens with depth (half of it is 0.8 of the depth), and the actor
     * keeps a margin of 100 plus half its width beyond the edge.
     */
    fun getOffViewportWorldX(direction: Int, worldZ: Float = this.worldZ): Float {
        val halfWidth = worldZ * VIEWPORT_HALF_WIDTH_PER_DEPTH + OFF_VIEWPORT_MARGIN + bounds.width / 2f
        return Direction.sign(direction) * halfWidth
    }

    companion object {
        private const val VIEWPORT_HALF_WIDTH_PER_DEPTH = 0.8f
        private const val OFF_VIEWPORT_MARGIN = 100f
    }
}
