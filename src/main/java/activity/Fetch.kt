package activity

import dog.DogScript

/** The dog asks for a game of fetch: it barks. */
class Fetch : DogScript() {
    override fun doStart() {
        enqueueCommand(AnimationAction("idle/barks"))
        // Comes after the bark is queued, so the script does not end before it.
        finishIfEmpty()
    }
}
