/*
 * Builds grandpa's workout scene as a queue of commands chosen at start. onAiInjected picks his
 * skin from the season or his headgear. doStart installs a speed function for the wheel
 * animations, then queues one routine: slopes in autumn, otherwise the workout, strength or lotus
 * routine chosen by variant, followed by the exit sequence. WheelRoutine, MoonwalkRight and
 * MoonwalkLeft are inner commands that drive the shared animation queue and actor position
 * directly. The two moonwalks share the position and trackMoonwalk fields, so the right move must
 * execute before the left one. InitialPose places him at his starting location and hands this same
 * script back as its own.
 */
package app.grandpa

import app.command.AnimationAction
import app.command.Command
import app.command.Complete
import app.command.CompleteAction
import app.command.DelayAction
import geom.Point
import human.AnimCommands
import kotlin.random.Random
import rs.lib.mp.spine.SpineTrackEntry
import script.ScreenHost
import spine.actor.SpineActor
import time.Clock
import util.Directions
import village.ActorController
import village.Waypoint
import wardrobe.Outfit

class GrandpaWorkout(val variant: Int) : GrandpaBaseAction("grandpa_workout") {
    companion object

    /**
     * This is lazy, so the random placement in InitialPose is drawn only when landscapeRef is
     * first read.
     */
    private val initialPose: Lazy<ActorController> = lazy { InitialPose() }
    private lateinit var trackMoonwalk: SpineTrackEntry
    var season: String? = null
    private var position = Point()

    // Workout animations that turn with the plain "rotation/0" animation
    private val animationNames = arrayOf(
        "fitness/wheel/wheel_idle",
        "fitness/wheel/wheel_start",
        "fitness/wheel/wheel_finish",
        "fitness/lotos_face_finish",
        "mini_scene/sweat",
        "fitness/headstand",
        "fitness/workout_1",
        "fitness/workout_2",
        "fitness/workout_3",
        "fitness/workout_4",
        "fitness/press_finish",
        "fitness/workout_plank_finish",
        "fitness/slopes",
        "fitness/sit_up1",
        "fitness/moon_walk",
        "fitness/press_start",
        "fitness/workout_plank_start",
        "fitness/breath_after_workout",
        "fitness/lotos_position_start",
        "fitness/lotos_position_idle",
        "fitness/lotos_position_finish",
        "fitness/lotos_face_start",
        "fitness/lotos_face_idle",
        "fitness/lotos_face_idle_levetation"
    )

    override val landscapeRef: Waypoint get() {
        return this.initialPose.value
    }

    /**
     * The lotus poses never rotate; every other animation defers to the base rule.
     */
    override fun canRotate(baseAnim: String): Boolean {
        if (listOf(
                "fitness/lotos_face_finish",
                "fitness/lotos_position_start",
                "fitness/lotos_position_idle",
                "fitness/lotos_position_finish",
                "fitness/lotos_face_start",
                "fitness/lotos_face_idle",
                "fitness/lotos_face_idle_levetation"
            ).contains(baseAnim)
        ) {
            return false
        } else {
            return super.canRotate(baseAnim)
        }
    }

    override fun onAiInjected() {
        val skin = if (season == "autumn") {
            "naked_flowers"
        } else {
            // The when covers every Headgear value, so each outfit gets a skin; a bare head draws
            // a random naked variant.
            when (outfit.headgear) {
                Outfit.Headgear.NAKED -> GrandpaBaseAction.nakedSkins.random()
                Outfit.Headgear.HEADBAND -> "sport"
                Outfit.Headgear.WINTER_HAT -> "sport2"
            }
        }
        grandpa.setSkin2(skin)
    }

    override fun doStart() {
        // This sets movement speed per animation. wheel_idle moves at twice walk speed and
        // wheel_start at half. wheel_finish moves at twice walk speed until 60% progress, then
        // stops. Every other animation returns NaN.
        spineActor.setProgressFunction { name, currentProgress ->
            when (name) {
                "fitness/wheel/wheel_idle" -> this.spineActor.getWalkSpeed() * 2f
                "fitness/wheel/wheel_start" -> this.spineActor.getWalkSpeed() * 0.5f
                "fitness/wheel/wheel_finish" -> if (currentProgress < 0.6f) this.spineActor.getWalkSpeed() * 2f else 0f
                else -> Float.NaN
            }
        }
        // In autumn only the slopes are queued and enqueueFinish is not called, so no exit
        // sequence follows.
        if (season == "autumn") {
            queueSlopes()
        } else {
            // A variant outside 0..2 queues no routine, only the exit sequence.
            when (variant) {
                0 -> queueWorkoutRoutine()
                1 -> queueStrengthRoutine()
                2 -> queueLotosRoutine()
            }
            enqueueFinish()
        }
    }

    override fun getRotationAnim(walkAnim: String, default: Boolean): String {
        // Listed workout animations turn with "rotation/0". Names not in animationNames, such as
        // the repeated press and plank loops, fall back to the base choice.
        return if (animationNames.contains(walkAnim)) {
            "rotation/0"
        } else {
            super.getRotationAnim(walkAnim, default)
        }
    }

    private fun queueSlopes() {
        // A count of 0 queues just wheel_start and wheel_finish, with no idle loops.
        enqueueCommand(WheelRoutine(0))
        enqueueCommand(AnimationAction("fitness/slopes"))
    }

    private fun queueStrengthRoutine() {
        // The counts come from this clock-seeded generator, but the segment order comes from
        // shuffled(), which uses the default Random.
        val rand = Random(Clock.now())
        var i = 0
        // All seven segments run exactly once each, in random order.
        for (r in (0..6).shuffled()) {
            when (r) {
                0 -> {
                    enqueueCommand(AnimCommands.Delay(Directions.randomDirection()))
                    enqueueCommand(AnimationAction("fitness/press_start"))
                    // nextInt's upper bound is exclusive, so there are 3 to 6 press loops.
                    for (i in 0 until rand.nextInt(3, 7)) {
                        enqueueCommand(AnimationAction("fitness/press_anmation", true))
                    }
                    enqueueCommand(AnimationAction("fitness/press_finish", true))
                }
                1 -> {
                    enqueueCommand(AnimCommands.Delay(Directions.randomDirection()))
                    enqueueCommand(AnimationAction("fitness/workout_plank_start"))
                    // This gives 2 to 5 plank loops.
                    for (i in 0 until rand.nextInt(2, 6)) {
                        enqueueCommand(AnimationAction("fitness/workout_plank_idle", true))
                    }
                    enqueueCommand(AnimationAction("fitness/workout_plank_finish", true))
                }
                2 -> {
                    enqueueCommand(AnimCommands.Delay(Directions.randomDirection()))
                    enqueueCommand(AnimationAction("fitness/slopes"))
                }
                3 -> {
                    // This gives 1 or 2 idle loops per wheel, used for both wheels. The callbacks
                    // around them switch inertia on for the pair and off afterwards.
                    val repeat = rand.nextInt(1, 3)
                    enqueueCallback {
                        motionState.setInertiaMode(SpineActor.InertiaMode.INERTIA)
                    }
                    enqueueCommand(AnimCommands.Delay(2))
                    enqueueCommand(WheelRoutine(repeat))
                    enqueueCommand(AnimCommands.Delay(1))
                    enqueueCommand(WheelRoutine(repeat))
                    enqueueCallback {
                        motionState.setInertiaMode(SpineActor.InertiaMode.NO_INERTIA)
                    }
                }
                4 -> {
                    enqueueCommand(AnimCommands.Delay(Directions.randomDirection()))
                    enqueueCommand(AnimationAction("fitness/sit_up1"))
                }
                5 -> {
                    enqueueCommand(AnimCommands.Delay(1))
                    // Right has to come first: MoonwalkRight stores the start position that
                    // MoonwalkLeft returns to.
                    enqueueCommand(MoonwalkRight())
                    enqueueCommand(MoonwalkLeft())
                }
                6 -> {
                    enqueueCommand(AnimCommands.Delay(Directions.randomDirection()))
                    enqueueCommand(AnimationAction("fitness/headstand"))
                }
            }

            // The i >= 1 test means sweat never follows the first segment. After each later
            // segment it plays with a 60% chance (nextFloat above 0.4).
            if (i >= 1 && rand.nextFloat() > 0.4f) {
                enqueueCommand(AnimationAction("mini_scene/sweat"))
            }
            i++
        }
        enqueueCommand(AnimationAction("fitness/breath_after_workout", true))
    }

    private fun queueWorkoutRoutine() {

        var i = 0
        // All four workouts run once each in random order. The sweat chance here is drawn from
        // scriptRandom rather than a clock-seeded generator.
        for (r in (0..3).shuffled()) {
            when (r) {
                0 -> {
                    enqueueCommand(AnimCommands.Delay(Directions.randomDirection()))
                    enqueueCommand(AnimationAction("fitness/workout_1"))
                }
                1 -> {
                    enqueueCommand(AnimCommands.Delay(Directions.randomDirection()))
                    enqueueCommand(AnimationAction("fitness/workout_2"))
                }
                2 -> {
                    enqueueCommand(AnimCommands.Delay(Directions.randomDirection()))
                    enqueueCommand(AnimationAction("fitness/workout_3"))
                }
                3 -> {
                    enqueueCommand(AnimCommands.Delay(Directions.randomDirection()))
                    enqueueCommand(AnimationAction("fitness/workout_4"))
                }
            }

            if (i >= 1 && scriptRandom.nextFloat() > 0.4f) {
                enqueueCommand(AnimationAction("mini_scene/sweat"))
            }
            i++
        }
        enqueueCommand(AnimationAction("fitness/breath_after_workout", true))
    }

    private fun queueLotosRoutine() {
        val rand = Random(Clock.now())

        // take(2) keeps both entries, so both lotus poses run, in random order.
        for (r in (0..1).shuffled().take(2)) {
            when (r) {
                0 -> {
                    enqueueCommand(AnimationAction("fitness/lotos_position_start"))
                    // This gives 4 or 5 idle loops.
                    for (i in 0 until rand.nextInt(4, 6)) {
                        enqueueCommand(AnimationAction("fitness/lotos_position_idle", true))
                    }
                    enqueueCommand(AnimationAction("fitness/lotos_position_finish", true))
                }
                1 -> {
                    enqueueCommand(AnimationAction("fitness/lotos_face_start"))
                    for (i in 0 until rand.nextInt(4, 6)) {
                        enqueueCommand(AnimationAction("fitness/lotos_face_idle", true))
                    }
                    // With nextInt(10) below 8, the last face loop levitates 80% of the time;
                    // otherwise it is one more plain idle loop.
                    if (rand.nextInt(10) < 8) {
                        enqueueCommand(AnimationAction("fitness/lotos_face_idle_levetation", true))
                    } else {
                        enqueueCommand(AnimationAction("fitness/lotos_face_idle", true))
                    }
                    enqueueCommand(AnimationAction("fitness/lotos_face_finish", true))
                }
            }
        }
    }

    /**
     * Queues a cartwheel sequence on track 0: wheel_start, then |count| wheel_idle loops, then
     * wheel_finish. For example, a count of 2 gives start, idle, idle, finish.
     */
    inner class WheelRoutine(private val count: Int) :
        Command() {
        private val label = "wheel(" + this.count + ")"

        override fun describe(): String {
            return this.label
        }

        override fun update(dt: Float) {
            // Each frame advances track 0, which plays the animations queued in execute.
            updateTrack(0, dt)
        }

        override fun execute() {
            motionState.setInertiaMode(SpineActor.InertiaMode.INERTIA)
            // Clear the horizontal velocity components
            val velocity = motionState.velocity
            val zero = Point(0.0f)
            velocity.data[0] = zero.data[0]
            velocity.data[2] = zero.data[1]
            this@GrandpaWorkout.animationQueue.addAnimation(
                0,
                "fitness/wheel/wheel_start",
                false
            )
            val abs = Math.abs(this.count)
            for (i in 1..abs) {
                this@GrandpaWorkout.animationQueue.addAnimation(0, "fitness/wheel/wheel_idle", false, true)
            }
            this@GrandpaWorkout.animationQueue.addAnimation(0, "fitness/wheel/wheel_finish", false, true)
        }
    }

    inner class MoonwalkLeft : Command() {
        private val animName = "moonwalkL"

        override fun describe(): String {
            return this.animName
        }

        override fun update(dt: Float) {
            // The left move runs from 70 units right of the stored position back to it, reversing
            // MoonwalkRight.
            val endPos = this@GrandpaWorkout.position
            val startPos = endPos.plus(Point(70.0f, 0.0f))
            val elapsed = this@GrandpaWorkout.trackMoonwalk.trackTime
            val duration =
                elapsed + this@GrandpaWorkout.trackMoonwalk.trackRemainingTime
            // alpha is elapsed time over total track time, clamped to 0..1. For example, 0.5 s
            // elapsed with 1.5 s remaining gives 0.25.
            val alpha =
                Math.min(Math.max(elapsed / duration, 0.0f), 1.0f)
            this@GrandpaWorkout.actor.setWorldX(
                startPos.data[0] + (endPos.data[0] - startPos.data[0]) * alpha
            )
        }

        override fun execute() {
            // This throws IllegalStateException if the queue returns no track. trackMoonwalk must
            // be set here before update reads it.
            this@GrandpaWorkout.trackMoonwalk = this@GrandpaWorkout.animationQueue.addAnimation(
                0,
                "fitness/moon_walk",
                false,
                true
            ) ?: throw IllegalStateException("Required value was null.")
            val moonwalkTrack2 =
                this@GrandpaWorkout.animationQueue.addAnimation(0, "rotation/0", false, true)
            if (moonwalkTrack2 != null) {
                // The command finishes only when the "rotation/0" queued after the moonwalk
                // completes; he then faces direction 1.
                moonwalkTrack2.runOnComplete {
                    this@GrandpaWorkout.setDirection2(1)
                    finish()
                }
            }
        }
    }

    inner class MoonwalkRight : Command() {
        private val animName = "moonwalkR"

        override fun describe(): String {
            return this.animName
        }

        override fun update(dt: Float) {
            // Interpolates X from the stored start to 70 units to the right. For example, alpha
            // 0.25 places him 17.5 units right of the start.
            val startPos = this@GrandpaWorkout.position
            val endPos = startPos.plus(Point(70.0f, 0.0f))
            val elapsed = trackMoonwalk.trackTime
            val duration =
                elapsed + this@GrandpaWorkout.trackMoonwalk.trackRemainingTime
            val alpha =
                Math.min(Math.max(elapsed / duration, 0.0f), 1.0f)
            this@GrandpaWorkout.actor.setWorldX(
                startPos.data[0] + (endPos.data[0] - startPos.data[0]) * alpha
            )
        }

        override fun execute() {
            // This records the start point that this command and the following MoonwalkLeft both
            // interpolate from.
            position = worldPosition
            trackMoonwalk = this@GrandpaWorkout.animationQueue.addAnimation(
                0,
                "fitness/moon_walk",
                false
            ) ?: throw IllegalStateException("Required value was null.")
            val maybeTrack = animationQueue.addAnimation(
                0,
                "rotation/0",
                false,
                true
            )
            // When the trailing rotation completes, he is turned to direction 2 and the command
            // finishes.
            maybeTrack?.runOnComplete {
                setDirection2(2)
                finish()
            }
            // Clear the horizontal velocity components
            val velocity = this@GrandpaWorkout.motionState.velocity
            val vec = Point(0.0f)
            velocity.data[0] = vec.data[0]
            velocity.data[2] = vec.data[1]
        }
    }

    private inner class InitialPose() : ActorController() {
        init {
            // Only variant 2 can use location 8, with a 50% chance.
            val isTiredAnim = variant == 2 && scriptRandom.nextInt(2) == 0
            val idleAnim = if (season == "autumn") {
                // In autumn, Y is set to a quarter of the Y gap between nodes 0 and 2, at location
                // 0.
                val segDistance = navigation.getNode(0).point.data[1] -
                    navigation.getNode(2).point.data[1]
                setY(segDistance * 0.25f)
                0
            } else {
                if (isTiredAnim) {
                    8
                } else if (scriptRandom.nextInt(2) == 0) {
                    9
                } else {
                    val factor = scriptRandom.nextFloat() * 0.3f + 0.2f
                    val seg2Distance = navigation.getNode(0).point.minus(navigation.getNode(2).point).times(factor)
                    setX(seg2Distance.data[0])
                    setY(seg2Distance.data[1])
                    0
                }
            }
            setLocationId(idleAnim)
            setDirection(1)
        }

        override fun createScript(): ScreenHost {
            // The pose hands back the enclosing workout instance, so this placement and the script
            // share one GrandpaWorkout.
            return this@GrandpaWorkout
        }
    }

    /** The ending of a routine: he walks back to the house door and goes in. */
    private fun enqueueFinish() {
        // After a 2-unit delay, the completion and exit commands run in queue order, and the scene
        // ends with Complete.
        enqueueCommand(DelayAction(2))
        enqueueCommand(CompleteAction())
        enqueueCommand(createExitCommand())
        enqueueCommand(Complete())
    }

    /** What grandpa has on, for the skin of the workout. */
    private val outfit: Outfit
        get() = Outfit.of(grandpa.skin)

    /** A routine picked at random (workout, strength or lotus), as the arena's workout command does. */
    constructor() : this(Random.nextInt(3))
}

/** The bare-head workout skins: the naked variants. */
private val GrandpaBaseAction.Companion.nakedSkins: Array<String>
    get() = nakedVariantNames

/**
 * Exposes walkSpeed as a function for the progress callback in doStart.
 */
private fun SpineActor.getWalkSpeed(): Float = walkSpeed

/** [GrandpaWorkout.season] under the name VillageScript sets it by. */
fun GrandpaWorkout.setSeason(season: String?) {
    this.season = season
}
