/*
 * Runs grandma's knitting mood on the bench. doStart queues the sit-down animations and builds a
 * KnittingActivity that she shares with the cat. Each onReset then does one of two things: if the
 * cat joins, it hands the queue to that activity; otherwise it plays one default knitting loop.
 * After more than maxKnitCount loops it queues an ending, a walk to location 2, leaving and
 * finishing. doFinish stops the cat's knitting activity if it is still active.
 */
package app.grandpa

import app.cat.Cat
import app.command.FinishCommand
import app.grandma.GrandmaMood
import human.WalkToCommand
import kotlin.random.Random
import app.cats.KnittingActivity
import script.ScreenHost
import seats.SeatLayout
import village.ActorController
import village.CharacterId

class GrandmaKnit : GrandmaMood("grandma_knit") {
    companion object

    /**
     * This is picked once per instance, with a 50% chance that finishScene plays the "fatality"
     * ending instead of the plain end.
     */
    private var fatality = Random.nextFloat() < 0.5
    private var knitCount = 0
    private var maxKnitCount = 10
    private lateinit var knitInteraction: KnittingActivity

    override fun canRotate(baseAnim: String): Boolean {
        return false
    }

    private val cat: Cat
        get() = this.sceneFactory.cat

    private fun finishScene() {
        queueAnimation(
            if (this.fatality) "bench/knitting/fatality" else "bench/knitting/end"
        )
        queueAnimation(
            "bench/end"
        )
        // Then she walks home from the bench (the door, node 2) and goes in, as her other moods end.
        val door = ActorController()
        door.setLocationId(2)
        door.setLookToBehavior2(true)
        pushCommand(WalkToCommand(door))
        enqueueCommand(createLeaveCommand())
        enqueueCommand(FinishCommand())
    }

    override fun onReset() {
        // knitInteraction is lateinit and is set in doStart, so doStart must run before the first
        // onReset or doFinish.
        if (knitInteraction.state != KnittingActivity.KnittingState.FINISH) {
            val knitAnim = knitInteraction.animName
            if (!cat.isActivityActive(knitAnim)) {
                cat.tryStartActivity(knitAnim)
            }
            // This throws IllegalStateException if grandma is not already in the knitting activity
            // at this point.
            check(grandma.getActivity() == knitAnim)
            if (cat.getActivity() == knitAnim) {
                startInteraction(knitInteraction)
                return
            }
        }
        queueAnimation("bench/knitting/default")
        // Only loops played alone are counted. With maxKnitCount at 10, the ending is queued on
        // the eleventh loop.
        knitCount++
        if (knitCount > maxKnitCount) {
            finishScene()
        }
    }

    /** Joins the pair: this script's queue is driven by [scene] until it finishes. */
    private fun startInteraction(scene: app.cats.DualScriptBehavior) {
        behavior = scene
    }

    override fun doFinish() {
        if (cat.isActivityActive(knitInteraction.animName)) {
            cat.resetActivity()
        }
    }

    override fun doStart() {
        grandma.reset()
        setDirection2(1)
        // When flag 1 is set, the sit-down and knitting-start animations are skipped.
        if (!hasFlag(1)) {
            queueAnimation("bench/start")
            queueAnimation("bench/knitting/start")
        }
        knitInteraction = KnittingActivity(grandma, cat)
        grandma.setLookTarget(knitInteraction)
    }

    class SceneFactory : ActorController() {
        protected override fun createScript(): ScreenHost {
            return GrandmaKnit()
        }

        init {
            setLocationId(34)
            setX(SeatLayout.seatX.getValue(CharacterId.GRANDMA).toFloat())
            setY(65.0f)
            setLookToBehavior2(true)
        }
    }

}
