package activity

import dog.DogScript

/** The dog sniffs the air where it stands. */
class Sniff : DogScript() {
    override fun doStart() {
        enqueueCommand(AnimationAction("idle/sniffing"))
        // Comes after the sniff is queued, so the script outlives it.
        finishIfEmpty()
    }
}
