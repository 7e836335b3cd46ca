/*
 * Moves an animal one level up (direction 3) or down (direction 4). It queues a MotionCommand
 * along the level's up or down transition into the other level's container, then a callback that
 * switches the animal's level. Any other direction throws, as does a missing transition or
 * neighbouring level.
 */
package animal.script

import app.command.MotionCommand
import level.Level
import map.VillageLevel
import report.ErrorReporter
import village.ActivityResult
import village.ScriptSpineActor

class TransitionScript(direction: Int): ScriptSpineActor("transition") {

    override fun handleActivity(activityId: String): ActivityResult {
        // Rejects every activity id.
        return ActivityResult.REJECT
    }

    override fun run() {
        check(getAnimal().level.id != Level.Id.none())
        when (vDirection) {
            3 -> {
                if (getAnimal().level.id == VillageLevel.Id.BACKYARD) {
                    ErrorReporter.setKey("animal", getAnimal().toString())
                    ErrorReporter.setKey("animal.name", getAnimal().name)
                    error(
                        "up from backyard"
                    )

                }
                // The cast throws unless level.up is a non-null VillageLevel; going up from
                // BACKYARD has already failed above.
                val transition = getAnimal().level.up as VillageLevel
                val horizontalTransition = getAnimal().level.upTransition
                checkNotNull(horizontalTransition)
                enqueueCommand(
                    MotionCommand(horizontalTransition.start, "motion", transition.container, horizontalTransition.end)
                )
                // Queued after the motion command, so the level id changes only after the motion
                // in the queue.
                enqueueCallback {
                    getAnimal().changeLevel(transition.id)
                }
            }

            4 -> {
                // A nullable cast, so a missing down level reaches the error below, which reports
                // the level id and the animal name.
                val transition = getAnimal().level.down as VillageLevel?
                if (transition == null) {
                    error(
                        "down level is null, levelId=" + getAnimal().levelId + ", animal=" + getAnimal().name
                    )
                }
                val horizontalTransition = getAnimal().level.downTransition
                checkNotNull(horizontalTransition)
                enqueueCommand(
                    MotionCommand(horizontalTransition.start, "motion", transition.container, horizontalTransition.end)
                )
                enqueueCallback {
                    getAnimal().changeLevel(transition.id)
                }
            }

            else -> {
                error("Unexpected direction=" + vDirection)
            }
        }
        finishIfEmpty()
    }

    fun getAnimal(): Animal {
        return getSpineActor() as Animal
    }

    /**
     * Set from the constructor argument; run accepts only 3 and 4.
     */
    private val vDirection: Int = direction
}
