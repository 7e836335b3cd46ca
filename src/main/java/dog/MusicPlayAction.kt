package dog

import animal.script.Pose
import kotlin.random.Random

/** The dog by the bench while music plays: it sits down and howls along. */
class MusicPlayAction : DogScript() {
    override fun doStart() {
        setPose(Pose.SIT)
        enqueueCommand(HowlAction(1 + Random.nextInt(3)))
        finishIfEmpty()
    }
}
