/*
 * Runs grandpa's trip to the well. onStart either places him at point 33 when flag 1 is set, or
 * has him leave home and queues a direct delay toward point 33. It then queues taking water, a
 * delay, completion, a GrandpaBehavior set up with the well's home-in clips, and a final Complete.
 * TakeWaterAction plays grandpa's take-water clip and the well's own clip together, copying
 * grandpa's track time onto the well each update until his clip ends. getWalkAnimation and the
 * progress function swap in well-specific walk clips and speeds.
 */
package app.grandpa

import app.command.Command
import app.command.Complete
import app.command.CompleteAction
import app.command.DelayAction
import geom.Point
import rs.lib.mp.spine.SpineObject
import spine.actor.SpineActor

class GrandpaWellScene : GrandpaBaseAction("grandpa_well") {

    private fun getWellActor(): SpineActor {
        // The cast throws if the child named well_spn is missing or is not a SpineActor.
        return this.container.getChildByName("well_spn") as SpineActor
    }

    private fun getWellObject(): SpineObject {
        return getWellActor().spineObject
    }

    private fun walkSpeed(name: String, f: Float): Float =
        if (name.startsWith("well/") && name.contains("walk")) {
            this.spineActor.walkSpeed * this.spineActor.timeScale
        } else {
            Float.NaN
        }

    override fun getWalkAnimation(f: Float, z: Boolean): String {
        val current = this.spineActor.baseAnimation

        // Only a plain walk base clip is replaced. f below 20 picks a straight bucket walk, and
        // anything else picks a diagonal walk. For example, f 10 with z true and direction 2 gives
        // walk_full_bucket.
        if (current == "walk") {
            if (!z) {
                return if (f < 20f) {
                    "well/walk_empty_bucket"
                } else {
                    "well/diagonal_walk_from_45"
                }
            }
            return if (f < 20f) {
                if (this.getDirection2() == 1) "well/walk_empty_bucket" else "well/walk_full_bucket"
            } else {
                "well/diagonal_walk_45"
            }
        }

        return super.getWalkAnimation(f, z)
    }

    /** Flag 1 starts him at the well already (placed, not walking out of the house). */
    private fun isNearHome(mask: Int) = hasFlag(mask)

    override fun onStart() {
        setStartDelay(0f)
        this.spineActor.setProgressFunction { animation, f ->
            this.walkSpeed(animation, f)
        }

        if (isNearHome(1)) {
            this.setDirection2(1)
            this.placeAt(33)
        } else {
            this.leaveHome(1)
            this.enqueueCommand(DelayAction(33).also { it.setDirect(true) })
        }

        this.enqueueCommand(TakeWaterAction())
        this.enqueueCommand(DelayAction(2))
        this.enqueueCommand(CompleteAction())

        // Queued after completion, set to not animated and given the well's home-in clip pair.
        val behavior = GrandpaActor.GrandpaBehavior(this.grandpa)
        behavior.setAnimated(false)
        behavior.setHomeAnimation(Pair("well/home_in_45", "open_home_in_well"))
        this.enqueueCommand(behavior)

        this.enqueueCommand(Complete())
    }

    override fun getHomeExitAnimation(i: Int): Pair<String, String> {
        // The direction is set before the check, so it changes even when require then throws for
        // any i other than 1.
        this.setDirection2(1)
        require(i == 1)
        return Pair("well/home_out", "open_home_out")
    }

    override fun getTransitionDuration(cur: String, next: String): Float =
        when {
            // Checked in order: home_out clips switch instantly, and home_in_45 blends over 0.25.
            next.contains("home_out") -> 0f
            next.contains("home_in_45") -> 0.25f
            else -> super.getTransitionDuration(cur, next)
        }

    inner class TakeWaterAction : Command() {
        private val description = "takeWater"

        override fun describe(): String = description

        override fun update(dt: Float) {
            val grandpaEntry = this@GrandpaWellScene.spineActor.getTrackEntries()[0]
            val wellEntry = getWellObject().state.getCurrent(0)
            // Keep the well animation in step with the character's animation.
            if (grandpaEntry != null && wellEntry != null) {
                wellEntry.trackTime = grandpaEntry.trackTime
            }
            // Ends the command once grandpa's track 0 is empty or its clip has completed.
            if (grandpaEntry == null || grandpaEntry.isComplete) {
                finish()
            }
        }

        override fun execute() {
            this@GrandpaWellScene.animationQueue.setAnimation(0, "well/take_water", false)
            getWellObject().setAnimation(0, "animation", false, false)
            val oldVelocity = this@GrandpaWellScene.motionState.getVelocity()
            val nullVector = Point(0f)
            // Only velocity slots 0 and 2 are overwritten from nullVector, so slot 1 keeps its
            // value.
            oldVelocity.values[0] = nullVector.values()[0]
            oldVelocity.values[2] = nullVector.values()[1]
        }
    }
}

/**
 * Private aliases for the behavior setters used in onStart.
 */
private fun GrandpaActor.GrandpaBehavior.setAnimated(value: Boolean) = setAnimatedEntry(value)

private fun GrandpaActor.GrandpaBehavior.setHomeAnimation(pair: Pair<String, String>) = setHomeInAnimations(pair)
