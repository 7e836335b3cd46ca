/*
 * Base class for dog behaviour scripts, built on AnimalScript. Every instance sets the motion
 * scale to 2 and adds dog clips to the base animation names. It sets blend times for clip changes
 * through an ordered rule table and refuses every state transition. Three inner Command types act
 * on the enclosing script's actor, motion state, sound manager, animation queue and event bus.
 * They toggle head tracking, howl, or play a named clip.
 */
package dog

import animal.script.AnimalScript
import app.command.Command
import events.EventBus
import geom.Point
import transition.TransitionBase
import kotlin.math.exp
import kotlin.math.min

abstract class DogScript(id: String = "dog") : AnimalScript(id) {
    private var smoothTimeLeft = 0f
    private var smoothStartZ = 0f
    private var smoothOffset = Point(0f)

    init {
        // This runs at construction, so the scale of 2 is in place before any subclass code uses
        // motionState.
        motionState.setScale(2f)
    }

    /**
     * The cast throws ClassCastException if the script is attached to an actor that is not a
     * DogActor.
     */
    val dogActor: DogActor get() = actor as DogActor

    fun dogActor(): DogActor = dogActor

    /**
     * This is a set union, so names the base class already lists are not duplicated.
     */
    override fun getAnimationNames(): Set<String> =
        super.getAnimationNames() + setOf(
                "idle/sniffing",
                "sit/old/scratching_behind_the_ear",
                "idle/barks",
                "idle/shakes_off",
                "pose_change/stand_to_sit",
                "pose_change/sit_to_lie",
                "idle/digs_active",
                "idle/digs",
                "sit/old/howls",
                "idle/be_friends",
                "pose_change/sit_to_stand"
        )

    override fun update(dt: Long) {
        super.update(dt)
        // dt is scaled by 0.001 and capped at 0.1, so a 250 ms frame counts as 0.1 and not 0.25.
        val relDt = min(dt * 0.001f, 0.1f)
        if (smoothTimeLeft > 0f) {
            smoothTimeLeft -= relDt
            // Eases worldZ exponentially toward smoothStartZ
            actor.worldZ = smoothStartZ + (actor.worldZ - smoothStartZ) * exp(-relDt * 3f)
        }
    }

    /**
     * Branches are tested in order and the first match wins, so a general rule must stay below the
     * specific ones it would hide.
     */
    override fun getTransitionTime(cur: String, next: String): Float =
        when {
            // Entrance scripts always hand over instantly, whatever clip follows.
            cur.startsWith("entrance_script/") -> 0f
            cur == "walk/stay" && next.startsWith("walk/turn") -> 0.3f
            cur == "walk/default" && next.startsWith("walk/turn") -> 0.05f
            cur == "run/default" && next == "run/turn" -> 0.1f
            // Must stay above the general idle-to-walk rule below, or this turn would blend for
            // 0.7 s.
            cur.startsWith("idle/") && next == "walk/old/turn_walk_run_walk" -> 0f
            cur == "run/start" && next == "run/default" -> 0.2f
            cur == "run/default" && next == "run/end" -> 0.25f
            cur == "run/end" && next == "walk/stay" -> 0.25f
            cur == "run/default" && next == "walk/default" -> 0.25f
            cur == "walk/default" && next.startsWith("walk/stay") -> 0.3f
            cur == "walk/stay" && next.startsWith("walk/default") -> 0.6f
            cur == "idle/tracks/head_stick_up" && next == "walk/default" -> 0.1f
            cur == "jump/default_head_stick" && next == "idle/tracks/head_stick" -> 0.2f
            // Any clip other than the one named just above blends into the head-stick jump over
            // 0.3 s. For example, idle/seat into it gets 0.3, because the idle/seat rule below
            // only matches jump/default.
            next == "jump/default_head_stick" -> 0.3f
            cur == "idle/seat" && next == "jump/default" -> 0.5f
            // For example, idle/seat into jump/default takes the 0.5 rule above. Any other idle/
            // clip gets 0.3.
            cur.startsWith("idle/") && next == "jump/default" -> 0.3f
            cur.startsWith("idle/") && next == "run/start" -> 0.3f
            cur.startsWith("idle/") && next == "walk/default" -> 0.7f
            cur == "jump/default" && next == "run/end" -> 0.2f
            next.startsWith("walk/tracks/") -> 0.35f
            // idle/tracks/head_stick_up matches this prefix first and gets 0. It never reaches the
            // 0.5 rule below, even though it also starts with idle/tracks/head_.
            next.startsWith("idle/tracks/head_stick") -> 0f
            next.startsWith("idle/tail_") || next.startsWith("idle/tracks/head_") -> 0.5f
            else -> super.getTransitionTime(cur, next)
        }

    /**
     * Every requested transition between states is refused, whatever the pair.
     */
    override fun isTransitionAllowed(from: TransitionBase.State, to: TransitionBase.State) = false

    /**
     * Sets the dog's head tracking flag and finishes at once within execute.
     */
    inner class AllowHeadAction(private val allowHead: Boolean) : Command() {
        private val actionName = "allowHead($allowHead)"
        override fun describe() = actionName
        override fun execute() {
            dogActor.headTrackEnabled = allowHead
            finish()
        }
    }

    inner class HowlAction(private val count: Int) : Command() {
        private val actionName = "howl"
        override fun describe() = actionName
        override fun update(dt: Float) = waitTrack(0, dt)
        override fun execute() {
            actor.isVisible = true
            // The three velocity components are zeroed in place on the motion state's own vector.
            val v = motionState.velocity
            v.values[0] = 0f
            v.values[1] = 0f
            v.values[2] = 0f
            // At least one howl is played
            var n = count
            if (count == 0) {
                n = 1
            }
            // Each pass plays the howl sound, queues one more howls clip on track 0 and sends a
            // dog_bark event. A count of 3 therefore gives three sounds, three queued clips and
            // three events, all in the same execute call.
            for (i in 0 until n) {
                soundManager.play("village_dog_howl")
                animationQueue.addAnimation(0, "sit/old/howls", false, true)
                eventBus.send(EventBus.Event("dog_bark", this@DogScript))
            }
        }
    }

    inner class AnimationAction(private val animationName: String) : Command() {
        private val actionName = "action"
        override fun describe() = actionName
        override fun update(dt: Float) = waitTrack(0, dt)
        override fun execute() {
            // The two petting clips first clear everything queued, so they replace any pending
            // clips instead of waiting behind them.
            if (animationName == "lie/petting_grandpa" || animationName == "lie/petting_grandma") {
                animationQueue.clear()
            }
            actor.isVisible = true
            animationQueue.setAnimation(0, animationName, false)
        }
    }

    companion object
}
