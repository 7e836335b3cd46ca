package village.cow

import animal.script.AnimalScript
import animal.script.GoTargetScript
import village.ActivityResult
import village.WalkTarget
import walk.WalkTransitionBase
import kotlin.random.Random

/**
 * The cow standing at a spot: grazing, or being milked by grandma. The start callback configures
 * it (variant, activity, position). Without an activity it grazes a few idle rounds and ends;
 * with one it stays until that activity is over.
 */
class CowMilk(
    private val startCallback: ((CowMilk) -> Unit)? = null
) : AnimalScript("cowMilk") {

    /** An activity the cow takes up at start ("far_graze"). */
    var activityId: String? = null
    private var variantIndex = 0
    /**
     * 3 to 6 idle rounds, since nextInt(4) gives 0 to 3.
     */
    private var rounds = 3 + Random.nextInt(4)
    /**
     * Once set, the next reset after the activity ends the script instead of grazing on.
     */
    private var hadActivity = false

    private val cow: Cow
        get() = actor as Cow

    fun setVariantIndex(variantIndex: Int) {
        this.variantIndex = variantIndex
    }

    fun setRounds(rounds: Int) {
        this.rounds = rounds
    }

    /** Puts the cow at its home spot on the backyard level, facing right. */
    fun resetPosition() {
        val cow = cow
        cow.location = WalkTransitionBase.Place.BACKYARD
        cow.worldX = HOME_X
        cow.direction = 2
        cow.isVisible = true
    }

    /** Walks the cow to a random spot in view on its level. */
    fun walkToRandomSpot() {
        val cow = cow
        if (cow.location == null) {
            resetPosition()
        }
        // 100 in from each viewport edge: with edges at 0 and 800 the target x falls in 100 to
        // 700.
        val min = cow.getViewportSideWorldX(1) + 100f
        val max = cow.getViewportSideWorldX(2) - 100f
        enqueueScript(GoTargetScript(WalkTarget(min + Random.nextFloat() * (max - min), cow.worldZ)))
    }

    override fun run() {
        // The callback runs first, so the place and activity it sets are in effect for the steps
        // below.
        startCallback?.invoke(this)
        val cow = cow
        cow.isVisible = true
        activityId?.let {
            if (!cow.isActivityActive(it)) {
                cow.goingActivity = it
                cow.enterGoingActivity()
            }
        }
    }

    /** Milking is accepted whenever the cow is standing at its spot with no other activity. */
    override fun handleActivity(activityId: String): ActivityResult {
        val cow = cow
        // A different activity already running rejects; the same one again is accepted.
        if (cow.hasActivity() && !cow.isActivityActive(activityId)) {
            return ActivityResult.REJECT
        }
        if (!cow.isActivityActive(activityId)) {
            cow.goingActivity = activityId
        }
        return ActivityResult.ACCEPT
    }

    override fun onReset() {
        val cow = cow
        // While the activity lasts, each reset plays the variant's clip; variantIndex wraps over
        // the three idle clips.
        if (cow.hasActivity() && !cow.activityFinished) {
            hadActivity = true
            playAnimation(idleAnims[variantIndex % idleAnims.size])
            return
        }
        // Rounds count down: 3 plays three idle clips, and the fourth reset ends the script.
        if (hadActivity || rounds <= 0) {
            // The milking over, the cow is free for the next one.
            cow.resetActivity()
            finishIfEmpty()
            return
        }
        rounds--
        playAnimation(idleAnims.random())
    }

    companion object {
        private const val HOME_X = -1f
        private val idleAnims = arrayOf("idle/graze", "idle/chew", "idle/default")
    }
}
