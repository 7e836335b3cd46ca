/*
 * Plays the end of a bone dig. The dog stands, its mouth attachment is cleared and the bone_end
 * scene runs. A callback scheduled after the scene then takes the bone out of the mouth and places
 * it on the ground in front of the dog.
 */
package dog

import core.Direction
import animal.script.AnimalPose
import app.command.SetAttachmentCommand
import script.ScreenHost

class BoneEndDogScript : DogScript() {

    /**
     * Every clip change in this script cuts with no blending.
     */
    override fun getTransitionTime(cur: String, next: String) = 0f

    override fun doStart() {
        setPose(AnimalPose.STAND)
        enqueueCommand(SetAttachmentCommand("mouth", ""))
        run("scene/digs/bone_end")
        scheduleCallback { dropBone(it) }
        finishIfEmpty()
    }

    private fun dropBone(screenHost: ScreenHost) {
        dogActor.setMouthType(DogActor.MouthType.NONE)
        // The bone is placed 40 units from worldX, with the side set by Direction.sign of the
        // facing direction, on the dog's current level.
        dogActor.setBone(dogActor.BoneItem(dogActor.worldX + Direction.sign(dogActor.direction) * 40f, dogActor.levelId))
    }
}
