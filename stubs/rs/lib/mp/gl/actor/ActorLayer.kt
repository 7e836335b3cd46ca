// Stand-in for the engine library's actor layer (rs.lib.mp.gl.actor.ActorLayer): the container
// that a landscape's actors are added to.
package rs.lib.mp.gl.actor

import rs.lib.mp.pixi.Container

class ActorLayer : Container()
