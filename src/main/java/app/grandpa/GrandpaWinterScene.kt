package app.grandpa

import app.command.AnimationAction
import app.command.Complete
import app.command.CompleteAction
import app.command.DelayAction

/**
 * Grandpa's winter outing, one of his wander activities: he comes out, walks to a spot in the
 * garden, looks at the snowy sky, and goes home. Only in winter.
 */
class GrandpaWinterScene : GrandpaBaseAction("grandpa_winter") {
    override fun isAvailable(): Boolean = seasonId == "winter"

    override fun setup() {
        super.setup()
        walkOutOfHome()
        // One of the nodes 1, 23, 0 or 5 is picked at random for each outing.
        enqueueCommand(DelayAction(arrayOf(1, 23, 0, 5).random()))
        enqueueCommand(AnimationAction("mini_scene/look_in_the_sky"))
        enqueueCommand(AnimationAction("mini_scene/scratch_beard"))
        enqueueCommand(DelayAction(2))
        // The walk clip is stopped before the way home is queued.
        enqueueCommand(CompleteAction())
        enqueueCommand(createEndAction())
        // The script ends after grandpa is home.
        enqueueCommand(Complete())
    }
}
