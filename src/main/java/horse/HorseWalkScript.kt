package horse

import animal.script.AnimalScript
import animal.script.GoTargetScript
import village.WalkTarget
import walk.WalkTransitionBase
import kotlin.random.Random

/**
 * The horse walks (or runs) across the view from one side off screen to the other, then hides.
 * Variants: [WALK] and [RUN] on the road, [CART] on the road with the cart attached, [FAR_WALK] on
 * the backyard level.
 */
class HorseWalkScript(private val variant: Int) : AnimalScript("horseWalk") {

    /** An activity the horse takes up at start ("far_walk"), as CowMilk's. */
    var activityId: String? = null

    private val horse: Horse
        get() = actor as Horse

    override fun run() {
        val horse = horse
        // Enters the activity only when it is not already active, so a repeat does not enter it
        // twice.
        activityId?.let {
            if (!horse.isActivityActive(it)) {
                horse.goingActivity = it
                horse.enterGoingActivity()
            }
        }
        // Only FAR_WALK walks on the backyard; every other variant uses the road.
        horse.levelId = if (variant == FAR_WALK) WalkTransitionBase.Place.BACKYARD else WalkTransitionBase.Place.ROAD
        horse.direction = if (Random.nextBoolean()) 2 else 1
        // Starts off screen on the side opposite its heading, so it crosses the whole view.
        horse.worldX = horse.getOffViewportWorldX(if (horse.direction == 1) 2 else 1)
        horse.isVisible = true
        if (variant == CART) {
            horse.spineObject.setAttachment("cart", "cart")
        }
        // The target lies off screen on the heading's side, at the current depth.
        val walk = GoTargetScript(WalkTarget(horse.getOffViewportWorldX(horse.direction), horse.worldZ))
        walk.animationName = if (variant == RUN) "run" else "walk"
        enqueueScript(walk)
        // Runs after the walk: the cart comes off and the horse hides, so the next script again
        // starts from a hidden horse.
        enqueueCallback {
            if (variant == CART) {
                horse.spineObject.setAttachment("cart", "")
            }
            horse.isVisible = false
        }
        finishIfEmpty()
    }

    companion object {
        const val WALK = 0
        const val RUN = 1
        const val CART = 2
        const val FAR_WALK = 6
    }
}
