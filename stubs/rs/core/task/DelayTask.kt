// Stand-in for the engine library's delay task (rs.core.task.DelayTask): finishes once its delay of
// game (ticker) time has passed, checked each frame by the renderer after the posted blocks.
package rs.core.task

import rs.lib.mp.pixi.Ticker

class DelayTask(val delay: Long) : Task() {
    private var end = 0L

    override fun doStart() {
        end = Ticker.time + delay
        running.add(this)
    }

    override fun doCancel() {
        running.remove(this)
    }

    private fun finishIfDue(): Boolean {
        if (Ticker.time < end) return false
        finish(true)
        return true
    }

    companion object {
        private val running = ArrayList<DelayTask>()

        /** Finishes the started delays that are due. */
        fun advance() {
            for (task in running.toList()) {
                if (task.finishIfDue()) running.remove(task)
            }
        }
    }
}
