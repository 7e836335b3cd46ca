package dog

import animal.script.GoTargetScript
import village.WalkTarget

/**
 * The dog's default script: one round of random idles, in view. A dog off screen (free between two
 * spots of its roaming, placed for its next walk in) first walks in, just past the edge of the view
 * (50 units, as its roaming's walks keep inside it).
 */
class DefaultDogScript : DogScript() {
    override fun doStart() {
        // A dog already on screen skips the walk and idles where it is.
        if (!dogActor.isOnScreen) {
            // For example, view edges 0 and 800 clamp x into [50, 750].
            val x = actor.worldX.coerceIn(dogActor.getViewportSideWorldX(1) + 50f, dogActor.getViewportSideWorldX(2) - 50f)
            enqueueScript(GoTargetScript(WalkTarget(x, actor.worldZ)))
        }
        enqueueScript(RandomIdleDogScript())
        finishIfEmpty()
    }
}
