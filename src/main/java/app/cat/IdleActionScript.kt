package app.cat

/** The standing cat idles a moment: one idle clip. */
class IdleActionScript : CatScene() {
    override fun run() {
        playAnimation("idle/default")
        // Comes after the idle clip, so the script ends once it has played.
        finishIfEmpty()
    }
}
