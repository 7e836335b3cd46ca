package mg

import spine.actor.SpineActor

/** One chicken of the flock: its actor and its kind (the breed its skin shows). */
class FlockItem(val actor: SpineActor, private val kind: Int) {
    /**
     * The kind is set once in the constructor and never changes.
     */
    fun kind(): Int = kind
}
