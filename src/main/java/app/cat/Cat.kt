package app.cat

import animal.script.AnimalScriptActor
import animal.script.Pose
import app.command.Command
import geom.Vector3
import landscape.LandscapeView as ActorView
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.spine.SpineObject
import village.ActivityResult
import village.ScriptSpineActor
import walk.WalkTransitionBase

/**
 * The cat: an animal actor like the dog, living on the village's walk levels. Its main script is
 * [CatScript], which picks the cat scenes (stand, yawn, fishing beside grandpa, roof).
 */
class Cat(view: ActorView, obj: SpineObject) : AnimalScriptActor(view, obj) {

    /** The walk level the cat is on; setting it moves the cat to that level's depth. */
    var location: WalkTransitionBase.Place = WalkTransitionBase.Place.ROAD
        /**
         * The JVM name keeps this setter from clashing with the setLocation function below.
         */
        @JvmName("assignLocation") set(value) {
            field = value
            // levelId follows location, so every assignment moves the cat to that level.
            levelId = value
        }

    init {
        name = "cat"
        assetName = "cat"
        textureNames = arrayOf("cat.skel")
        facing = 2
        scale = 0.09374999f
        walkSpeed = 110f
        runSpeed = 500f
    }

    /**
     * Makes its own SpineObject from the view's renderer and spine cache.
     */
    constructor(view: ActorView) : this(view, SpineObject(view.renderer, view.landscape.spineCache)) {
    }

    fun setLocation(place: WalkTransitionBase.Place) {
        location = place
    }

    /** The area the cat can be touched in, which its scenes pass on. */
    val hitArea: Rectangle?
        get() = hitRect

    /** Shows the clip [name] on track 0 at once, held in a loop (the pose a scene leaves it in). */
    fun playAnimation(name: String) {
        // true loops the clip, which replaces whatever track 0 was playing.
        spineObject.setAnimation(0, name, true)
    }

    /** The pose the cat is in. */
    fun currentState(): Pose = pose

    /** Takes the pose [pose] at once, without its pose change clip. */
    fun stopRecursive(pose: Pose) = setPose(pose)

    /** Where the cat is in the world (x, y, z). */
    val worldPosition: Vector3
        get() = Vector3(worldX, worldY, worldZ)

    /** The target script the cat's current script walks to, if it is walking to one. */
    val targetScript: ScriptSpineActor?
        get() = script as? ScriptSpineActor

    override fun createController(pose: Pose): Command {
        return PoseChange(pose)
    }

    /** Plays the cat's pose change clip ("pose_change/stand_to_sit"...) and takes the pose at its end. */
    private inner class PoseChange(private val target: Pose) : Command() {
        override fun describe() = "pose($target)"
        override fun execute() {
            // Already in the target pose: no clip, done at once.
            if (pose == target) {
                finish()
                return
            }
            // E.g. from STAND to SIT this plays "pose_change/stand_to_sit".
            val clip = "pose_change/${pose.name.lowercase()}_to_${target.name.lowercase()}"
            // Shown first, so the clip is seen even on a hidden cat.
            isVisible = true
            location.animationQueue.setAnimation(0, clip, false)
        }
        /**
         * The pose changes only when the clip on track 0 ends, not when it starts.
         */
        override fun update(dt: Float) = waitTrack(0, dt) { pose = target }
    }

    /** The running script decides whether the cat takes up [request]. */
    override fun canHandleRequest(request: String): Boolean {
        // With no running ScriptSpineActor the answer is false: the request is refused.
        return (script as? ScriptSpineActor)?.resolveActivity(request) == ActivityResult.ACCEPT
    }

    /** Asks the running script to take up [activityId]; on ACCEPT the cat is going to it. */
    fun tryStartActivity(activityId: String): Boolean = playActivity(activityId)

    /**
     * The idle life: one round of the main script, then the actor's pending timer, which starts
     * the next round once the cat is idle (no script, no activity) when it expires.
     */
    fun start() {
        loadAndRun {
            runIdleRound()
        }
    }

    override fun onTimeSet(value: Float) {
        runIdleRound()
    }

    private fun runIdleRound() {
        // Every round ends by creating the pending timer; onTimeSet starts the next round.
        runScript(CatScript()) { createPendingTimer() }
    }

    /** Test routine: the cat sits down, stands up and ends. */
    fun runTest() {
        loadAndRun {
            runScript(CatScript {
                it.setPose(Pose.SIT)
                it.setPose(Pose.STAND)
                it.finishIfEmpty()
            })
        }
    }
}
