// Stand-in for the engine library's actor event (rs.lib.mp.gl.actor.Actor2dEvent): the payload of
// an actor's exit signal.
package rs.lib.mp.gl.actor

class Actor2dEvent(val actor: Actor)
