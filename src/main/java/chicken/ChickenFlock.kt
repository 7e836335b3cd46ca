package chicken

import landscape.LandscapeView
import mg.FlockItem
import spine.actor.SpineActor
import village.VillageLandscape
import kotlin.random.Random

/**
 * The chickens: a few chicken actors (each named "chicken") pecking about the backyard. The flock
 * itself is not an actor; it puts its chickens into the arena's root layer when it starts.
 */
class ChickenFlock(private val view: LandscapeView) {

    private val items = ArrayList<FlockItem>()

    fun forEachItem(block: (FlockItem) -> Unit) {
        items.forEach(block)
    }

    fun start() {
        // The view's landscape must be a VillageLandscape whose arena is initialized, so rootLayer
        // exists.
        val arena = (view.landscape as VillageLandscape).arena
        for (i in 0 until COUNT) {
            val chicken = SpineActor(view)
            chicken.name = "chicken"
            chicken.assetName = "chicken"
            chicken.textureNames = arrayOf("chicken.skel")
            chicken.scale = 0.09374999f
            arena.rootLayer.addChild(chicken)
            // KINDS holds 25 and 26 twice each and 27 once, so each chicken gets 27 with a chance
            // of 1 in 5.
            items.add(FlockItem(chicken, KINDS[Random.nextInt(KINDS.size)]))
        }
        update()
    }

    /** Places each chicken at a random spot of the yard, facing a random way, pecking. */
    fun update() {
        for (item in items) {
            val chicken = item.actor
            // x is uniform in [-600, -200) and z in [900, 960).
            chicken.worldX = YARD_MIN_X + Random.nextFloat() * (YARD_MAX_X - YARD_MIN_X)
            chicken.worldZ = YARD_Z + Random.nextFloat() * YARD_DEPTH
            // 2 faces right and 1 faces left, per Direction.
            chicken.direction = if (Random.nextBoolean()) 2 else 1
            chicken.isVisible = true
            // The animation is set only once the Spine object has loaded.
            chicken.loadAndRun {
                chicken.spineObject.setAnimation(0, if (Random.nextBoolean()) "idle/peck" else "idle/default", true)
            }
        }
    }

    /**
     * Scatters [grains] grains for the chickens: those loaded share them out in turn, each pecking
     * once per grain it gets, then going back to its idle (pecking or standing about).
     */
    fun feed(grains: Int) {
        // Only loaded chickens share the grains. With none loaded the loop never runs, so the
        // division below never sees zero.
        val eaters = items.filter { it.actor.spineObject.isLoaded() }
        for ((i, item) in eaters.withIndex()) {
            // For example, 7 grains over 3 eaters give 3, 2 and 2; the remainder goes to the first
            // ones.
            val share = grains / eaters.size + if (i < grains % eaters.size) 1 else 0
            if (share == 0) continue
            val spine = item.actor.spineObject
            // The first peck replaces what plays, the rest queue behind it, and a looping idle
            // closes the queue.
            spine.setAnimation(0, "idle/peck", false)
            repeat(share - 1) { spine.state.addAnimation(0, "idle/peck", false, 0f) }
            spine.state.addAnimation(0, if (Random.nextBoolean()) "idle/peck" else "idle/default", true, 0f)
        }
    }

    /**
     * Actors already disposed are skipped. Clearing the list makes a second dispose do nothing.
     */
    fun dispose() {
        for (item in items) {
            if (!item.actor.isDisposed()) {
                item.actor.dispose()
            }
        }
        items.clear()
    }

    companion object {
        private const val COUNT = 5
        /** Breeds: 25 white hen, 26 brown hen, 27 rooster. */
        private val KINDS = intArrayOf(25, 25, 26, 26, 27)
        private const val YARD_MIN_X = -600f
        private const val YARD_MAX_X = -200f
        private const val YARD_Z = 900f
        private const val YARD_DEPTH = 60f
    }
}
