package roam

import dog.DogScript

/** The dog explores where it stands: it sniffs the ground and digs a little. */
class Explore : DogScript() {
    override fun doStart() {
        enqueueCommand(AnimationAction("idle/sniffing"))
        enqueueCommand(AnimationAction("idle/digs"))
        // Both clips are queued before finishIfEmpty runs.
        finishIfEmpty()
    }
}
