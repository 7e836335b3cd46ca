/*
 * Base lifecycle for actor commands: execute starts one, update runs per frame, and finish removes
 * it from its actor's command queue and dispatches finishEvent at most once. location must be set
 * before any of these run, since each reads it. stop only raises a flag, which the track-waiting
 * helpers treat as completion.
 */
package app.command

import kotlin.reflect.KClass
import n4.DirectionUtil
import rs.core.event.Signal
import village.ScriptSpineActor
import geom.Point

abstract class Command {
    lateinit var location: ScriptSpineActor
    /**
     * Defaults to the runtime class; CommandRegistry.create overwrites it with the id the command
     * was registered under.
     */
    var type: KClass<*> = this::class
    val finishEvent: Signal<Command> = Signal()
    private var creationTrace: Exception = Exception()
    private var done = false
    private var stopped = false

    val isDone: Boolean get() = done
    val isStopped: Boolean get() = stopped
    val isCancelled: Boolean get() = isStopped

    /** The label of the command; describe() unless a command names itself. */
    open val name: String get() = describe()

    open fun finish() {
        // A repeated call returns here, so the queue removal and the finishEvent dispatch happen
        // only once.
        if (done) return
        location.commandQueue.remove(this)
        done = true
        finishEvent.dispatch(this)
    }

    open fun update(dt: Float) {}

    open fun execute() {}

    open fun stop() {
        stopped = true
    }

    fun cancel() = stop()

    /** Tells [listener] when the command finishes. */
    fun onFinish(listener: (Command) -> Unit) = finishEvent.add(listener)

    open fun describe(): String = javaClass.simpleName

    protected fun waitUntil(dt: Float, predicate: () -> Boolean) {
        // Each frame moves the actor in its facing direction by sign times the time scale. Speed
        // is the motion state's max speed unless the scale is about zero, when it falls back to 6.
        val dx = DirectionUtil.toSign(location.direction2)
        var speed = 6f
        val scale = location.spineActor.timeScale
        if (scale > 1e-8f) {
            speed = location.motionState.maxSpeed()
        }
        location.motionState.moveBy(Point(dx * scale, 0f), speed, dt)
        if (predicate()) finish()
    }

    protected fun waitTrack(track: Int, dt: Float, onFinish: () -> Unit = {}) {
        waitUntil(dt) { isTrackFinished(track, onFinish) }
    }

    protected fun completeWithTrack(track: Int, dt: Float, onFinish: () -> Unit = {}) = waitTrack(track, dt, onFinish)

    protected fun checkTrackComplete(track: Int, dt: Float, onFinish: () -> Unit = {}) = waitTrack(track, dt, onFinish)

    protected fun waitTrackThen(track: Int, dt: Float, onFinish: () -> Unit = {}) = waitTrack(track, dt, onFinish)

    protected fun tick(track: Int, dt: Float, onFinish: () -> Unit = {}) = waitTrack(track, dt, onFinish)

    protected fun updateAnimation(track: Int, dt: Float, onFinish: () -> Unit = {}) = waitTrack(track, dt, onFinish)

    protected fun updateTrack(track: Int, dt: Float, onFinish: () -> Unit = {}) = waitTrack(track, dt, onFinish)

    protected fun asyncWait(track: Int, dt: Float, onFinish: () -> Unit = {}) = waitTrack(track, dt, onFinish)

    /** The script's per-frame share while this command plays (ScriptSpineActor.tickScene). */
    protected fun advanceTime(dt: Float) = location.tickScene(dt)

    private fun isTrackFinished(track: Int, onFinish: () -> Unit): Boolean {
        val entry = location.spineActor.trackEntries[track]
        // A missing entry, a complete clip, an empty track or a stopped command all count as done,
        // and onFinish runs before the caller finishes.
        if (entry == null || entry.isComplete() || entry.getAnimationName() == null || stopped) {
            onFinish()
            return true
        }
        return false
    }
}

/** The actor's locomotion set ("walk" or "run"), as the commands name it: SpineActor.baseAnimation. */
val spine.actor.SpineActor.baseName: String
    get() = baseAnimation
