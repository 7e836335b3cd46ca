// Stand-in for the engine library's container actor (rs.lib.mp.gl.actor.ContainerActor): an actor
// whose content is a container of shapes, drawn at its own depth.
package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.Container

class ContainerActor(content: Container) : Actor(content) {
    /** Depth override; NaN sorts by worldZ. */
    var pseudoZ = Float.NaN
}
