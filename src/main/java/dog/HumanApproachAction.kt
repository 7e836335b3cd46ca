package dog

import animal.script.Pose
import time.Clock
import village.Human

/** The dog has come up to [human] on the bench: it makes friends, then goes on its way. */
class HumanApproachAction(private val human: Human) : DogScript() {
    override fun doStart() {
        setPose(Pose.STAND)
        enqueueCommand(AnimationAction("idle/be_friends"))
        scheduleCallback { dogActor.lastTime = Clock.nowMillis() }
        finishIfEmpty()
    }
}
