// Stand-in for the engine library's ticker (rs.lib.mp.pixi.Ticker): the game clock and the actors
// ticked on each frame.
package rs.lib.mp.pixi

import rs.lib.mp.gl.actor.Actor

class Ticker {
    companion object {
        /** Game time in ms, advanced at the start of every frame of any renderer. */
        @JvmStatic
        var time = 0L
            private set
    }

    private val actors = ArrayList<Actor>()

    internal fun advanceClock(dt: Long) {
        time += dt
    }

    fun add(actor: Actor) {
        actors.add(actor)
    }

    fun remove(actor: Actor) {
        actors.remove(actor)
    }

    /** Ticks each on-stage, undisposed actor, in the order they were added. */
    internal fun tick(dt: Long) {
        for (actor in actors.toList()) {
            if (actor.stage != null && !actor.isDisposed()) {
                actor.tick(dt)
            }
        }
    }
}
