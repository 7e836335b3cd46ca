// Stand-in for the engine library's actor layers (rs.lib.mp.gl.actor.ActorLayers): sets a layer up
// for drawing its actors in depth order. Nothing is drawn here, so there is nothing to set up.
package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.DisplayObject

object ActorLayers {
    @Suppress("UNUSED_PARAMETER")
    fun setup(layer: DisplayObject) {
    }
}
