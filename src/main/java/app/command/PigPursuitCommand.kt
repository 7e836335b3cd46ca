package app.command

import n4.DirectionUtil

/**
 * The end of the pig chase: grandpa keeps running the way he faces until he is [OFFSCREEN] units
 * past the edge of the screen ahead (as far as the chase started behind the other edge), then his
 * script ends.
 */
class PigPursuitCommand : Command() {
    override fun describe(): String = "pigPursuit"

    override fun update(dt: Float) {
        // The wait ends once grandpa is past the edge, and then the whole script ends.
        waitUntil(dt) { isOffscreen() }
        if (isDone) location.finish()
    }

    private fun isOffscreen(): Boolean {
        val actor = location.spineActor
        // A positive facing sign checks the right edge (side 2); otherwise the left edge (side 1)
        // is checked.
        return if (DirectionUtil.toSign(location.direction2) > 0) {
            actor.worldX > actor.getViewportSideWorldX(2) + OFFSCREEN
        } else {
            actor.worldX < actor.getViewportSideWorldX(1) - OFFSCREEN
        }
    }

    companion object {
        private const val OFFSCREEN = 240f
    }
}
