/*
 * A target for the dog to walk to a given human. It triggers while the event bus holds that
 * human's key, and it then creates a HumanApproachAction. It takes priority 34, distance 50,
 * capacity 1, one slot and a flipped placement. Its offset range runs from 0 to the human's listed
 * distance plus 18.
 */
package dog

import animal.script.TargetScriptAnimal
import distance.Distances
import tg.TaskNames as EventKeys
import village.Human
import village.SceneContent
import walk.WalkTransitionBase

class HumanApproachCommand(private val human: Human, private val script: DogScript) :
    TargetScriptAnimal(WalkTransitionBase.Kind.BENCH) {

    override fun isTriggered() = script.eventBus.contains(EventKeys.humanKey(human))
    override fun createCommand() = HumanApproachAction(human)

    init {
        setPriority(34)
        setDistance(50f)
        // The human property is set by the constructor before this init block runs, so
        // computeDistance can read it here.
        setOffsetRange(arrayOf(0f, computeDistance(human)))
        setCapacity(1)
        setSlots(arrayOf(SceneContent.Slot(1)))
        setFlipped(true)
        setEnabled(true)
    }

    private fun computeDistance(human: Human) =
        Distances.humanDistances().getValue(human).toFloat() + ADDITIONAL_DISTANCE

    companion object {
        private const val ADDITIONAL_DISTANCE = 18
    }
}
