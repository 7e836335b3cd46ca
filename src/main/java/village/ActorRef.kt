package village

import spine.actor.SpineActor

/** A walk target at where [actor] stands now (its x and depth). */
class ActorRef(actor: SpineActor) : WalkTarget(actor.worldX, actor.worldZ)
