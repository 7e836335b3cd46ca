package horse

import animal.script.AnimalScriptActor
import animal.script.Pose
import app.command.Command
import landscape.LandscapeView as ActorView
import rs.lib.mp.spine.SpineObject

/**
 * The horse: an animal actor that walks across the village now and then, pulls a cart or carries
 * grandpa on a ride. Its scripts are [HorseWalkScript]s; between them the actor's pending timer
 * starts the next walk when the horse is idle.
 */
class Horse(view: ActorView, obj: SpineObject) : AnimalScriptActor(view, obj) {

    init {
        name = "horse"
        assetName = "horse"
        textureNames = arrayOf("horse.skel")
        facing = 2
        scale = 0.09374999f
        walkSpeed = 90f
        runSpeed = 450f
        // Stays hidden until a walk script shows it off screen at a view edge.
        isVisible = false
    }

    constructor(view: ActorView) : this(view, SpineObject(view.renderer, view.landscape.spineCache)) {
    }

    fun start() {
        // Loaded now: an actor ticks (and its timer runs) only once loaded.
        loadAndRun { createPendingTimer() }
    }

    override fun onTimeSet(value: Float) {
        // Every time set starts a far walk; its callback arms the pending timer again, so walks
        // keep following one another.
        runScript(HorseWalkScript(HorseWalkScript.FAR_WALK)) { createPendingTimer() }
    }

    /** The horse pulls the cart across the road. */
    fun createCartScript(): HorseWalkScript = HorseWalkScript(HorseWalkScript.CART)

    /** A ride across the village: 0 walks, 1 runs, 6 walks far on the backyard. */
    fun createRideScript(variant: Int): HorseWalkScript = HorseWalkScript(variant)

    /** Test routine: one walk across the road. */
    fun runTest() {
        // Loaded first, as in start; unlike there, no timer is armed after the test walk.
        loadAndRun {
            runScript(HorseWalkScript(HorseWalkScript.WALK))
        }
    }

    /** The horse has no pose clips: a pose change only takes the pose. */
    override fun createController(pose: Pose): Command = object : Command() {
        override fun describe() = "pose($pose)"
        // Takes the pose and finishes at once, because no clip plays that could be waited on.
        override fun execute() {
            this@Horse.pose = pose
            finish()
        }
    }
}
