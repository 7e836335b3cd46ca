/*
 * Starts a bone dig in one of two ways. In 20% of starts, one of three happy_back scenes plays and
 * the script ends without the dog holding a bone. Otherwise, a start scene plays, the idle frame
 * loops, bone_1 is attached to the mouth, and a callback makes the bone the dog's mouth item.
 */
package dog

import app.command.SetAnimationFrameCommand
import app.command.SetAttachmentCommand
import script.ScreenHost
import v4.RandomUtil
import kotlin.random.Random

class DigBoneDogScript : DogScript() {
    override fun getTransitionTime(cur: String, next: String) = 0f
    override fun doStart() {
        // Random.nextFloat() is in [0, 1), so this branch is taken about one time in five. Its
        // early return skips the bone attachment and the callback.
        if (Random.nextFloat() < 0.2f) {
            run(RandomUtil.pick(arrayOf(
                    "scene/digs/bone_start_happy_back",
                    "scene/digs/bone_start_happy_back_lick",
                    "scene/digs/bone_start_happy_back_sniff"
            )))
            finishIfEmpty()
            return
        }
        run(if (Random.nextBoolean()) "scene/digs/bone_start" else "scene/digs/bone_start_happy")
        // The idle frame is set to loop so the dog keeps a still pose while it holds the bone.
        val animationCommand = SetAnimationFrameCommand("idle/default")
        animationCommand.setLooping(true)
        enqueueCommand(animationCommand)
        enqueueCommand(SetAttachmentCommand("mouth", "bone_1"))
        scheduleCallback { holdBone(it) }
        finishIfEmpty()
    }

    private fun holdBone(screenHost: ScreenHost) {
        dogActor.setMouthType(DogActor.MouthType.BONE)
        // The bone is cleared from the ground once it is carried in the mouth.
        dogActor.setBone(null)
    }
}
