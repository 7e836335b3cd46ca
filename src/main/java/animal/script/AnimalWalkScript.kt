/*
 * Stands the animal, runs a GoTargetScript toward a WalkTarget of the given distance, then checks
 * where it ended.
 */
package animal.script

import core.Direction
import village.ActivityResult
import village.WalkTarget

class AnimalWalkScript(private val distance: Float) : AnimalScript("animalWalk") {

    override fun handleActivity(activityId: String): ActivityResult {
        return ActivityResult.PASS
    }

    override fun run() {
        setMode(AnimalMode.STAND)
        enqueueScript(GoTargetScript(WalkTarget(distance)))
        enqueueCallback {
            val x = getAnimal().getOffViewportWorldX(getAnimal().direction)
            // The direction sign lets one test serve both facings: the animal counts as exited
            // only when strictly past the off-viewport x on the side it faces.
            if ((getAnimal().worldX - x) * Direction.sign(getAnimal().direction) > 0) {
                getAnimal().exited()
            }
        }
        finishIfEmpty()
    }
}
