package app.cats

import app.command.AnimationAction
import app.command.Complete
import app.command.CompleteAction
import app.command.DelayAction
import app.command.MoveToCommand
import app.grandma.Grandma
import app.grandma.GrandmaMood
import geom.Point
import village.ScriptSpineActor
import village.cow.Cow
import kotlin.random.Random

/**
 * Grandma milks the cow. The cow stands at its home spot in the milking activity (its CowMilk idles
 * while the activity lasts); grandma's [MilkScript] comes out, walks up beside it, milks a few
 * rounds, stores the time ("cow_milking_timestamp": she milks again after 12 hours), ends the
 * activity for both and goes back in. The pair is not started: each side runs its own script.
 */
class GrandmaMilkInteraction(private val grandma: Grandma, private val cow: Cow) : LandscapeBehavior(grandma, cow) {
    private var rounds = 3

    /** Rolls how many rounds she milks: 3 to 6. */
    fun rollMilkParams() {
        // nextInt(4) gives 0 to 3, so 3 to 6 rounds; without a roll she milks 3.
        rounds = 3 + Random.nextInt(4)
    }

    fun getActivityName(): String = ACTIVITY_NAME

    override fun thinkingA(actor: ScriptSpineActor) {
    }

    override fun thinkingB(actor: ScriptSpineActor) {
    }

    inner class MilkScript : GrandmaMood("grandma_milk") {
        override fun onStart() {
            super.onStart()
            // Flag 1 starts her beside the cow; otherwise she comes out and walks there.
            val spot = Point(cow.worldX - COW_DISTANCE, cow.worldZ)
            if (!hasFlag(1)) {
                enqueueHomeExit(2)
                enqueueCommand(MoveToCommand(spot))
            } else {
                grandma.setWorldPositionXZ(spot)
            }
            enqueueCommand(CompleteAction())
            // On arrival she turns and enters the activity she was going to.
            scheduleCallback {
                setDirection2(2)
                grandma.enterGoingActivity()
            }
            enqueueCommand(AnimationAction("milk/start"))
            // rounds is read when the script starts, so a roll after that does not change this
            // milking.
            repeat(rounds) {
                enqueueCommand(AnimationAction("milk/default"))
            }
            enqueueCommand(AnimationAction("milk/end"))
            // After milk/end the time is stored first, then the activity ends for the cow and for
            // her.
            scheduleCallback {
                grandma.landscape.info.setGmtTimestamp("cow_milking_timestamp")
                cow.finishActivity()
                grandma.resetActivity()
            }
            enqueueCommand(DelayAction(2))
            enqueueCommand(CompleteAction())
            // She leaves only after the activity has ended for both.
            enqueueCommand(createLeaveCommand())
            enqueueCommand(Complete())
        }
    }

    companion object {
        private const val ACTIVITY_NAME = "milk_cow"

        /** How far left of the cow she sits to milk it. */
        private const val COW_DISTANCE = 70f
    }
}
