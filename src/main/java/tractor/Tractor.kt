package tractor

import animal.script.AnimalScriptActor
import animal.script.Pose
import app.command.Command
import landscape.LandscapeView as ActorView
import rs.lib.mp.spine.SpineObject

/**
 * The tractor: a road vehicle moved along the walk graph like an animal. Its [TractorScript]
 * drives it across the road; between drives the actor's pending timer starts the next one when
 * the tractor is idle.
 */
class Tractor(view: ActorView, obj: SpineObject) : AnimalScriptActor(view, obj) {

    init {
        name = "tractor"
        assetName = "tractor"
        textureNames = arrayOf("tractor.skel")
        baseAnimation = "drive"
        facing = 2
        scale = 0.09374999f
        // Walk and run speed are the same, so every drive goes at one speed.
        walkSpeed = 150f
        runSpeed = 150f
        // Hidden until a drive shows it.
        isVisible = false
    }

    /**
     * Builds the skeleton object from the view's renderer and the landscape's spine cache.
     */
    constructor(view: ActorView) : this(view, SpineObject(view.renderer, view.landscape.spineCache)) {
    }

    fun start() {
        // Loaded now, so that a typed drive (runScript) finds the skeleton ready.
        loadAndRun { createPendingTimer() }
    }

    override fun onTimeSet(value: Float) {
        // Every time change starts a new drive. When it ends, the pending timer is set again.
        runScript(TractorScript { it.drive() }) { createPendingTimer() }
    }

    /** The tractor has no pose clips: a pose change only takes the pose. */
    override fun createController(pose: Pose): Command = object : Command() {
        override fun describe() = "pose($pose)"
        override fun execute() {
            // Takes the pose without playing an animation and finishes at once.
            this@Tractor.pose = pose
            finish()
        }
    }
}
