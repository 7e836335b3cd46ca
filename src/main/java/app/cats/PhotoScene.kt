package app.cats

import app.command.BarrierCommand
import app.command.EndCommand
import app.grandma.Grandma
import app.grandma.GrandmaMood
import app.grandpa.GrandpaActor
import app.grandpa.GrandpaBaseAction
import direction.directionSign
import direction.opposite
import kotlin.random.Random
import script.ScreenHost
import village.ActorController
import village.ScriptSpineActor

/**
 * Grandpa and grandma pose side by side for a photo: both take their places, start the pose, hold
 * it, end it and leave the activity; each step waits for the partner's behind a barrier.
 */
class PhotoScene(
    val grandpa: GrandpaActor,
    val grandma: Grandma,
) : LandscapeBehavior(grandpa, grandma) {
    val interactionName: String = "photo"

    /** Which side grandpa stands on; grandma takes the other. */
    private var side: Int = 1

    fun prepare() {
        // A new side is drawn each time the scene is prepared, 1 or 2 with equal chance. The
        // bodies read side in their init blocks, so prepare must run before they are built.
        side = if (Random.nextBoolean()) 1 else 2
    }

    override fun onFirstActorStep(s: ScriptSpineActor) {
        // Both actors' steps bump the same counter.
        advanceCounter(counter + 1)
        queuePose(s)
    }

    override fun onSecondActorStep(s: ScriptSpineActor) {
        advanceCounter(counter + 1)
        queuePose(s)
    }

    private fun queuePose(s: ScriptSpineActor) {
        // Only a step taken while counterHalf is 0 queues the pose, so a later step adds nothing
        // to the queue.
        if (counterHalf > 0) return
        // Each barrier pairs with the partner's: the first makes them start the pose together, the
        // second makes them end it together.
        s.enqueueCommand(BarrierCommand())
        s.playAnimation("photo/start")
        s.playAnimation("photo/default")
        s.enqueueCommand(BarrierCommand())
        s.playAnimation("photo/end")
        // The activity is finished and the AI extracted only after the end clip has been queued
        // and played.
        s.scheduleCallback {
            s.spineActor.finishActivity()
            s.extractAi()
        }
    }

    inner class GrandpaBody : ActorController() {
        init {
            // They pose in front of the house (node 3, before the door).
            setTargetNode(3)
            setSlotX(side)
            setSpacing(0f)
            setLoop(true)
        }

        override fun createActor(): ScreenHost {
            val scene = this@PhotoScene
            return object : GrandpaBaseAction("grandpa-photo") {
                /** Waits for grandma to arrive, then joins the pair; once out of it, ends. */
                override fun onReset() {
                    if (human.isActivityActive(scene.interactionName) && scene.grandma.isActivityActive(scene.interactionName)) {
                        // If grandma is still on her way, grandpa scratches his head. Otherwise
                        // both are in place and he hands the behavior to the scene.
                        if (scene.grandma.goingActivity == scene.interactionName) {
                            playAnimation("mini_scene/scratch_head")
                        } else {
                            scheduleCallback { behavior = scene }
                        }
                    } else {
                        enqueueCommand(EndCommand())
                    }
                }

                override fun onRelease() {
                    // On release the actor enters whatever activity it is heading to, if any.
                    human.enterGoingActivityIfAny()
                }
            }
        }
    }

    inner class GrandmaBody : ActorController() {
        init {
            setTargetNode(3)
            // Grandma always takes the slot grandpa does not.
            setSlotX(side.opposite())
            // Grandma stands 83 units from grandpa, on the side given by his slot.
            setSpacing(side.directionSign() * 83f)
            setLoop(true)
        }

        override fun createActor(): ScreenHost {
            val scene = this@PhotoScene
            return object : GrandmaMood("grandma-photo") {
                /** Idles while grandpa is still on his way; once out of the activity, ends. */
                override fun onReset() {
                    if (human.isActivityActive(scene.interactionName) && scene.grandpa.isActivityActive(scene.interactionName)) {
                        // When grandpa has already arrived, grandma queues nothing here.
                        if (scene.grandpa.goingActivity == scene.interactionName) {
                            playAnimation("idle/0")
                        }
                    } else {
                        enqueueCommand(EndCommand())
                    }
                }

                override fun onRelease() {
                    human.enterGoingActivityIfAny()
                }
            }
        }
    }
}
