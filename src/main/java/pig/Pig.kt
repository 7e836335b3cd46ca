package pig

import landscape.LandscapeView
import spine.actor.SpineActor

/**
 * The pig: hidden until grandpa's home-coming lets it burst out of the door (GrandpaBehavior
 * places it, plays its clip and hides it again at the end).
 */
class Pig(view: LandscapeView) : SpineActor(view) {

    init {
        name = "pig"
        assetName = "pig"
        textureNames = arrayOf("pig.skel")
        facing = 2
        scale = 0.09374999f
        isVisible = false
    }

    /** What a tap on the pig does; grandpa's actions set an empty one when they start. */
    private var actorCallback: () -> Unit = {}

    /**
     * Replaces the previous callback.
     */
    fun setActorCallback(callback: () -> Unit) {
        actorCallback = callback
    }

    /**
     * The handler reads actorCallback on every tap, so a callback set later takes effect without
     * registering again.
     */
    init {
        onTap.add { actorCallback() }
    }
}
