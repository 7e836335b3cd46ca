package app.command

import kotlin.reflect.KClass
import n4.p_2
import rs.core.event.Signal
import village.ScriptSpineActor
import geom.Point

/**
 * Base for queued actor commands; location must be assigned before execute, update or finish,
 * since every helper reads it.
 */
abstract class Command {
    lateinit var location: ScriptSpineActor
    var type: KClass<*> = this::class
    val finishEvent: Signal<Command> = Signal()
    private var creationTrace: Exception = Exception()
    private var done = false
    private var stopped = false

    val isDone: Boolean get() = done
    val isStopped: Boolean get() = stopped

    open fun finish() {
        // Guards against a second finish so the queue is cleared and finishEvent dispatched only
        // once.
        if (done) return
        location.commandQueue.clearQueue()
        done = true
        finishEvent.dispatch(this)
    }

    open fun update(dt: Float) {}

    open fun execute() {}

    open fun stop() {
        stopped = true
    }

    abstract fun describe(): String

    protected fun waitUntil(dt: Float, predicate: () -> Boolean) {
        val dx = p_2.d(location.direction2)
        var speed = 6f
        val scale = location.spineActor.timeScale
        // A near-zero time scale keeps the fallback speed of 6 instead of the actor's max speed.
        if (scale > 1e-8f) {
            speed = location.motionState.maxSpeed()
        }
        location.motionState.moveBy(Point(dx * scale, 0f), speed, dt)
        if (predicate()) finish()
    }

    protected fun waitTrack(track: Int, dt: Float, onFinish: () -> Unit = {}) {
        waitUntil(dt) { isTrackFinished(track, onFinish) }
    }

    private fun isTrackFinished(track: Int, onFinish: () -> Unit): Boolean {
        val entry = location.spineActor.trackEntries[track]
        // A missing, complete or unnamed entry, or a stopped command, counts as finished and runs
        // onFinish.
        if (entry == null || entry.isComplete() || entry.getAnimationName() == null || stopped) {
            onFinish()
            return true
        }
        return false
    }
}
