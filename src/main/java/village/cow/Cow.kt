package village.cow

import animal.script.AnimalScriptActor
import animal.script.Pose
import app.command.Command
import landscape.LandscapeView as ActorView
import rs.lib.mp.spine.SpineObject
import village.ActivityResult
import village.ScriptSpineActor
import walk.WalkTransitionBase

/**
 * The cow: an animal actor that grazes at its spot and can be milked by grandma. Its scripts are
 * [CowMilk] rounds; between them the actor's pending timer starts the next one when the cow is
 * idle.
 */
class Cow(view: ActorView, spineObject: SpineObject) : AnimalScriptActor(view, spineObject) {

    /** The walk level the cow stands on (its depth follows); null until it is placed. */
    var location: WalkTransitionBase.Place? = null
        set(value) {
            // Clearing the place keeps the last levelId, so the cow's depth stays on the level it
            // was last placed on.
            field = value
            if (value != null) {
                levelId = value
            }
        }

    /** The cow stands at a spot (placed by its script) rather than walking. */
    val isAtSpot: Boolean
        get() = location != null && script is CowMilk

    init {
        name = "cow"
        assetName = "cow"
        textureNames = arrayOf("cow.skel")
        facing = 2
        scale = 0.09374999f
        walkSpeed = 60f
        runSpeed = 200f
    }

    constructor(view: ActorView) : this(view, SpineObject(view.renderer, view.landscape.spineCache)) {
    }

    /** The running script decides whether the cow takes up [request] (grandma's milking). */
    override fun canHandleRequest(request: String): Boolean {
        // Between its grazing rounds the cow stands at its spot: a request starts the round that takes it up.
        if (script == null) graze()
        // A script that isn't a ScriptSpineActor turns every request down.
        return (script as? ScriptSpineActor)?.resolveActivity(request) == ActivityResult.ACCEPT
    }

    fun tryStartActivity(activityId: String): Boolean = playActivity(activityId)

    fun start() {
        loadAndRun {
            graze()
        }
    }

    /**
     * A time change starts a fresh grazing round; runScript cancels the one running.
     */
    override fun onTimeSet(value: Float) {
        graze()
    }

    /** One grazing round where the cow stands (put at its home spot while it has no place yet), then the pending timer. */
    private fun graze() {
        // The home spot is set only when the cow has no place, so a later round keeps the spot an
        // earlier round or runScene left it at.
        runScript(CowMilk { if (location == null) it.resetPosition() }) { createPendingTimer() }
    }

    /** The cow scene: the cow walks to a random spot in view and grazes there. */
    fun runScene() {
        loadAndRun {
            // The running activity is stopped before the walking round replaces the script.
            stopActivity()
            runScript(CowMilk { it.walkToRandomSpot() }) { createPendingTimer() }
        }
    }

    /** Test routine: the cow is put at its home spot, grazes one round and ends. */
    fun runTest() {
        loadAndRun {
            runScript(CowMilk {
                it.resetPosition()
                // One round: a single idle clip plays, then the next reset ends the script.
                it.setRounds(1)
            })
        }
    }

    /** The cow has no pose clips: a pose change only takes the pose. */
    override fun createController(pose: Pose): Command = object : Command() {
        override fun describe() = "pose($pose)"
        override fun execute() {
            this@Cow.pose = pose
            // Finishes at once, as there is no clip to wait for.
            finish()
        }
    }
}
