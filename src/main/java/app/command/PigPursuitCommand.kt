package app.command

import n4.DirectionUtil

/**
 * The end of the pig chase: grandpa keeps running the way he faces until he is [OFFSCREEN] units
 * past the edge of the landscape he ran in from the other side of, then his script ends.
 */
class PigPursuitCommand : Command() {
    override fun describe(): String = "pigPursuit"

    override fun update(dt: Float) {
        waitUntil(dt) { isOffscreen() }
        if (isDone) location.finish()
    }

    private fun isOffscreen(): Boolean {
        val x = location.spineActor.worldX
        return if (DirectionUtil.toSign(location.direction2) > 0) {
            x > location.landscapeView.getLandscape().getBounds().getRight() + OFFSCREEN
        } else {
            x < -OFFSCREEN
        }
    }

    companion object {
        /** How far past the edge the run ends; the chase starts as far behind the other edge. */
        private const val OFFSCREEN = 240f
    }
}
