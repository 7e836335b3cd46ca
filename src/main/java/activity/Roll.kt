package activity

import animal.script.Pose
import dog.DogScript

/** The dog sits down, scratches behind the ear and gets up again. */
class Roll : DogScript() {
    override fun doStart() {
        // The scratch clip sits under sit/, so the dog sits first.
        setPose(Pose.SIT)
        enqueueCommand(AnimationAction("sit/old/scratching_behind_the_ear"))
        setPose(Pose.STAND)
        finishIfEmpty()
    }
}
