/*
 * Plays one sausage-eating clip with the dog standing and nothing attached to its mouth. A
 * callback scheduled after the clip resets the dog's mouth type to none. reset does the same
 * thing, so the mouth also ends up empty when the script is reset.
 */
package dog

import animal.script.AnimalPose
import app.command.SetAttachmentCommand
import script.ScreenHost

class EatSausageDogScript : DogScript() {

    companion object {
        private const val ANIMATION_EAT_ONE = "grandpa/eat/eat_one_sosiska"
    }

    override fun getTransitionTime(cur: String, next: String) = 0f

    override fun reset() {
        dogActor.setMouthType(DogActor.MouthType.NONE)
    }

    override fun doStart() {
        setPose(AnimalPose.STAND)
        enqueueCommand(SetAttachmentCommand("mouth", ""))
        run(ANIMATION_EAT_ONE)
        scheduleCallback { stopEating(it) }
        finishIfEmpty()
    }

    private fun stopEating(screenHost: ScreenHost) {
        dogActor.setMouthType(DogActor.MouthType.NONE)
    }
}
