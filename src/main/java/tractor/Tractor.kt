package tractor

import animal.script.AnimalScriptActor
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
        walkSpeed = 150f
        runSpeed = 150f
        isVisible = false
    }

    constructor(view: ActorView) : this(view, SpineObject(view.renderer, view.landscape.spineCache)) {
    }

    fun start() {
        createPendingTimer()
    }

    override fun onTimeSet(value: Float) {
        runScript(TractorScript { it.drive() }) { createPendingTimer() }
    }
}
