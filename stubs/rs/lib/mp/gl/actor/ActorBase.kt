// Stand-in for the engine library's actor script (rs.lib.mp.gl.actor.ActorBase): the program's
// script class script.ScreenHost under the engine's name, bound to an actor when given.
package rs.lib.mp.gl.actor

import script.ScreenHost

open class ActorBase(actor: Actor?) : ScreenHost() {
    init {
        if (actor != null) {
            this.actor = actor
        }
    }
}
