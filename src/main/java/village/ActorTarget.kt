package village

import spine.actor.SpineActor

/** Where [actor] runs off to: just past the edge of the view in its facing direction, at its depth. */
class ActorTarget(actor: SpineActor) : WalkTarget(actor.getOffViewportWorldX(actor.direction), actor.worldZ)
