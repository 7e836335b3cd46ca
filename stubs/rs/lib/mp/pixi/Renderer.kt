// Stand-in for the engine library's renderer (rs.lib.mp.pixi.Renderer): draws nothing, and runs
// the frames. One frame: advance the game clock, run the posted blocks, finish the due delays, land
// the pending loads, update each playing Spine object, tick the actors.
package rs.lib.mp.pixi

import rs.core.task.DelayTask
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.thread.ThreadController

class Renderer {
    @get:JvmName("threadControllerValue")
    val threadController = ThreadController()

    fun getThreadController(): ThreadController = threadController
    val ticker = Ticker()
    val stage = Stage(this)
    private val loads = ArrayList<() -> Unit>()
    private val spineObjects = LinkedHashSet<SpineObject>()

    /** Lands [load] on the next frame, after the posted blocks. */
    internal fun addLoad(load: () -> Unit) {
        loads.add(load)
    }

    internal fun setSpinePlaying(spineObject: SpineObject, playing: Boolean) {
        if (playing) spineObjects.add(spineObject) else spineObjects.remove(spineObject)
    }

    internal fun isSpinePlaying(spineObject: SpineObject): Boolean = spineObject in spineObjects

    /** Runs one frame of [dt] ms. */
    fun frame(dt: Long) {
        threadController.checkThread()
        ticker.advanceClock(dt)
        threadController.runPosted()
        DelayTask.advance()
        val landing = loads.toList()
        loads.clear()
        landing.forEach { it() }
        for (spineObject in spineObjects.toList()) {
            if (spineObject.isLoaded() && !spineObject.isDisposed()) {
                spineObject.update(dt / 1000f)
            }
        }
        ticker.tick(dt)
    }
}
