package grandpa

import app.command.AnimationAction
import app.command.Complete
import app.command.CompleteAction
import app.command.DelayAction
import app.grandpa.GrandpaBaseAction

/**
 * Grandpa stops on the lawn and thinks (the "thinking like Steve" mini scene), then walks home.
 * With flag 1 he starts already standing at the spot instead of coming out of the house.
 */
class ThinkingScene : GrandpaBaseAction("grandpa_thinking") {

    /**
     * Both branches go on to the same thinking steps; flag 1 changes only how he reaches the spot.
     */
    override fun onStart() {
        super.onStart()
        if (hasFlag(1)) {
            placeAt(SPOT)
        } else {
            leaveHome(1)
            enqueueCommand(DelayAction(SPOT))
        }
        enqueueCommand(CompleteAction())
        enqueueCommand(AnimationAction("mini_scene/thinkig_like_steve"))
        enqueueCommand(DelayAction(2))
        enqueueCommand(CompleteAction())
        // Takes him back into the house with the actor's own entry command.
        enqueueCommand(createExitCommand())
        enqueueCommand(Complete())
    }

    companion object {
        /** Walk-graph node where he stands to think (a lawn node of the wander rounds). */
        private const val SPOT = 9
    }
}
