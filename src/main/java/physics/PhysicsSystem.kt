package physics

import rs.lib.mp.pixi.Ticker

/**
 * The physics engine of the landscape: one world of bodies and joints, stepped along the game
 * clock. The kite scene hangs its kite and ropes in it.
 */
class PhysicsSystem private constructor() {
    private val world = PhysicsWorld()
    private var lastTime = -1L

    /** The world, first brought up to the game clock, so a caller reading it sees this frame. */
    fun getWorld(): PhysicsWorld {
        val now = Ticker.time
        // The first call only records the time. A clock that has not moved, or has gone back,
        // steps nothing.
        if (lastTime >= 0L && now > lastTime) {
            // Ticker time is in milliseconds, so 16 ms between reads steps 0.016 s.
            world.step((now - lastTime) / 1000f)
        }
        lastTime = now
        return world
    }

    /** The world without stepping it (for the body and shape helpers). */
    internal fun peekWorld(): PhysicsWorld = world

    companion object {
        /**
         * One engine for the whole process, so every caller shares its world.
         */
        private val engine = PhysicsSystem()

        @JvmStatic
        fun getEngine(): PhysicsSystem = engine
    }
}
