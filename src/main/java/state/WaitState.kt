package state

import app.command.Command

/**
 * A short wait of a script whose partner is not ready yet: it holds the queue for a moment, so the
 * script's refill hook looks again afterwards.
 */
class WaitState : Command() {
    /**
     * Each instance counts down its own 0.2 s.
     */
    private var left = WAIT_SECONDS

    override fun describe(): String = "wait"

    override fun update(dt: Float) {
        left -= dt
        // Time past zero is not carried over. At 60 fps the wait lasts about 12 frames.
        if (left <= 0f) {
            finish()
        }
    }

    companion object {
        private const val WAIT_SECONDS = 0.2f
    }
}
