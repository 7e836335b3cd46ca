/*
 * Holds the actor's queue until each listener with injected AI is also running a barrier, then
 * interrupts every other listener's queue and finishes.
 */
package app.command

class BarrierCommand : Command() {
    override val name = "Barrier"

    override fun describe(): String = name

    override fun execute() {
        // no-op
    }

    override fun update(dt: Float) {
        for (listener in location.listeners) {
            if (listener.injectedAi != null) {
                val commandQueue = listener.commandQueue
                // Any AI listener not yet at a barrier defers the release to a later update.
                if (commandQueue.currentType() != BarrierCommand::class) return
            }
        }
        for (listener in location.listeners) {
            if (listener == location) continue
            listener.commandQueue.interrupt()
        }
        finish()
    }
}
