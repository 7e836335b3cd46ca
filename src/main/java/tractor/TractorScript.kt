package tractor

import animal.script.AnimalScript
import animal.script.GoTargetScript
import events.EventBus
import village.WalkTarget
import walk.WalkTransitionBase
import kotlin.random.Random

/**
 * The tractor's main script, in the shape of the dog's GrandpaDogActor: the start callback says
 * what to do. [drive] takes the tractor across the road from one side off screen to the other,
 * telling the village "appear" and "beware_road" as it comes and "disappear" when it has gone.
 */
class TractorScript(
    private val startCallback: ((TractorScript) -> Unit)? = null
) : AnimalScript("tractor") {

    private val tractor: Tractor
        get() = actor as Tractor

    override fun run() {
        startCallback?.invoke(this)
        finishIfEmpty()
    }

    fun drive() {
        // Reads the cast actor once for the whole setup.
        val tractor = tractor
        tractor.levelId = WalkTransitionBase.Place.ROAD
        // Picks a random heading: 1 left, 2 right.
        tractor.direction = if (Random.nextBoolean()) 2 else 1
        // Starts off screen on the side opposite its heading. Heading right (2), it enters from
        // beyond the left edge (1).
        tractor.worldX = tractor.getOffViewportWorldX(if (tractor.direction == 1) 2 else 1)
        tractor.isVisible = true
        eventBus.dispatch(EventBus.Event("appear", this))
        eventBus.dispatch(EventBus.Event("beware_road", this))
        // Drives to the off-screen point on the side it faces, at the same depth.
        val route = GoTargetScript(WalkTarget(tractor.getOffViewportWorldX(tractor.direction), tractor.worldZ))
        route.animationName = "drive"
        enqueueScript(route)
        // Queued after the route, so the tractor hides and "disappear" goes out only once the
        // drive is over.
        enqueueCallback {
            tractor.isVisible = false
            eventBus.dispatch(EventBus.Event("disappear", this))
        }
    }
}
