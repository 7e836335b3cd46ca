/*
 * Plays one named clip once as a single queued AnimationAction, started at once from onSetup,
 * which also sets the actor hidden. The "sleigh/idle" clip gets a random forward-facing head, with
 * slow random head timings.
 */
package app.grandpa

import human.HeadTurnHuman
import app.command.AnimationAction
import v4.RandomUtil
import xg.GrandpaAnimations

class GrandpaSingleAnimation(private val animation: String) : GrandpaBaseAction("grandpa_single_animation") {

    override fun onStop() {
        getAnimator().stopActivity()
    }

    private val idleAnimations = arrayOf("sleigh/idle")

    /**
     * For "sleigh/idle", the second head animation from GrandpaAnimations, or "head", waits a
     * random 7–14 s between turns, and any other head waits 1 s. Other clips use the parent's
     * intervals.
     */
    override fun getHeadAnimationInterval(headAnim: String): Float {
        if (animation == idleAnimations[0]) {
            if (headAnim == GrandpaAnimations.getHeadAnimations()[1] || headAnim == "head")
                return RandomUtil.range(7f, 14f)
        } else
            return super.getHeadAnimationInterval(headAnim)
        return 1f
    }

    override fun onSetup() {
        addCommand(AnimationAction(animation, false, true))

        if (animation == idleAnimations[0]) getHuman().setHeadVariation(HeadTurnHuman.HeadMode.RANDOM_FORWARD)

        startImmediately()

        actor.isVisible = false
    }
}
