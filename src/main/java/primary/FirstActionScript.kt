package primary

import app.cat.CatScene

/** The standing cat's first action: it washes itself. */
class FirstActionScript : CatScene() {
    /**
     * Runs once when the script starts. The wash clip is the whole action.
     */
    override fun run() {
        playAnimation("idle/wash")
        finishIfEmpty()
    }
}
