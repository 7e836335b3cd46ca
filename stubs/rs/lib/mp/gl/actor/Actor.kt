// Stand-in for the engine library's display actor (rs.lib.mp.gl.actor.Actor): a container holding
// its content, with a world position, a direction, a play state and a ticker that ticks it.
package rs.lib.mp.gl.actor

import rs.core.event.Signal
import rs.core.event.SimpleSignal
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Ticker

open class Actor(content: DisplayObject) : Container() {
    /** What the actor shows; always its child. */
    var content: DisplayObject = content
        set(value) {
            removeChildSafe(field)
            field = value
            addChild(value)
        }

    /** 1: the content's own coordinates are world coordinates (a rope drawn through world points). */
    var coordinateSpace = 0

    @get:JvmName("worldXValue") @set:JvmName("assignWorldX")
    var worldX = 0f
        set(value) { field = value; onWorldPositionChange() }
    @get:JvmName("worldYValue") @set:JvmName("assignWorldY")
    var worldY = 0f
        set(value) { field = value; onWorldPositionChange() }

    /** Depth, also the second ground axis. */
    @get:JvmName("worldZValue") @set:JvmName("assignWorldZ")
    var worldZ = 0f
        set(value) { field = value; onWorldPositionChange() }

    /** The world position changed; an actor seen through a projector moves its view position. */
    protected open fun onWorldPositionChange() {
    }

    fun getWorldX(): Float = worldX

    fun setWorldX(value: Float) {
        worldX = value
    }

    fun getWorldY(): Float = worldY

    fun setWorldY(value: Float) {
        worldY = value
    }

    fun getWorldZ(): Float = worldZ

    fun setWorldZ(value: Float) {
        worldZ = value
    }

    /** World x and z as a point. */
    var worldPositionXZ: geom.Point
        @JvmName("worldPositionXZValue") get() = geom.Point(worldX, worldZ)
        @JvmName("assignWorldPositionXZ") set(value) {
            worldX = value.coords[0]
            worldZ = value.coords[1]
        }

    fun getWorldPositionXZ(): geom.Point = worldPositionXZ

    /** worldX, worldY, worldZ. */
    fun getWorldPosition(): FloatArray = floatArrayOf(worldX, worldY, worldZ)

    fun setWorldPosition(position: FloatArray) {
        worldX = position[0]
        worldY = position[1]
        worldZ = position[2]
    }

    /** Puts the actor at view x [value] (a landscape actor moves its world x there, at its depth). */
    open fun setScreenX(value: Float) {
        x = value
    }

    /** The thread controller of the renderer the actor is shown by. */
    fun getThreadController(): rs.lib.mp.thread.ThreadController =
        checkNotNull(stage) { "Actor is not on stage" }.renderer.threadController

    /** 1 faces left, 2 faces right, 0 is unset. A change tells [onDirectionChange]. */
    @get:JvmName("directionValue") @set:JvmName("directionAssign")
    var direction = 0
        set(value) {
            if (field == value) return
            field = value
            onDirectionChange.dispatch()
        }

    val onDirectionChange = SimpleSignal()

    var isPlay = true
        set(value) {
            if (field == value) return
            field = value
            doPlayChange(value)
        }

    private var ticker: Ticker? = null

    /** Playing or freezing the actor's animation, as [isPlay]. */
    fun setAnimated(value: Boolean) {
        isPlay = value
    }

    init {
        addChild(content)
    }

    fun setDirection(value: Int) {
        direction = value
    }

    fun getDirection(): Int = direction

    open fun doPlayChange(value: Boolean) {
    }

    /** Ticks the actor on each frame of [ticker] while it is on stage; null stops the ticks. */
    fun setTicker(ticker: Ticker?) {
        this.ticker?.remove(this)
        this.ticker = ticker
        ticker?.add(this)
    }

    /** One frame of [dt] ms. */
    open fun tick(dt: Long) {
    }

    override fun dispose() {
        if (isDisposed()) return
        setTicker(null)
        doDispose()
        content.dispose()
        super.dispose()
    }

    open fun doDispose() {
    }

    /** Taps on the actor. */
    val onTap = Signal<RsMotionEvent>()
}

// Accessor-style calls on an actor's Kotlin properties.

fun Actor.setVisible(value: Boolean) {
    isVisible = value
}
