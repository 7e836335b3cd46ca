package script

import rs.core.event.Signal
import rs.lib.mp.gl.actor.Actor

/**
 * A script: a behaviour bound to an actor, ticked with it until it finishes. Script and
 * rs.lib.mp.gl.actor.ActorBase are this class (GUIDE §5).
 */
open class ScreenHost {
    open lateinit var actor: Actor
    var isCancelled = false
        private set
    var finished = false
        private set
    val onFinishSignal = Signal<Event>()

    fun start() {
        doStart()
    }

    fun tick(deltaMs: Long) {
        if (!finished) doTick(deltaMs)
    }

    fun cancel() {
        if (finished) return
        isCancelled = true
        finish()
    }

    open fun finish() {
        if (finished) return
        finished = true
        doFinish()
        onFinishSignal.dispatch(Event(this))
    }

    open fun doStart() {
    }

    open fun doTick(deltaMs: Long) {
    }

    open fun doFinish() {
    }

    class Event(val script: ScreenHost)
}
