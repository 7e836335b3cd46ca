/*
 * A dog target that fires while the event bus holds "music_play" and then creates a
 * MusicPlayAction. It has priority 34, distance 50, offsets from -180 to 100, and no flip.
 */
package dog

import animal.script.TargetScriptAnimal
import walk.WalkTransitionBase

class MusicPlayCommand(private val script: DogScript) : TargetScriptAnimal(WalkTransitionBase.Kind.BENCH) {

    override fun isTriggered() = script.eventBus.contains("music_play")
    override fun createCommand() = MusicPlayAction()

    init {
        setPriority(34)
        setDistance(50f)
        setOffsetRange(arrayOf(-180f, 100f))
        setFlipped(false)
        setEnabled(true)
    }
}
