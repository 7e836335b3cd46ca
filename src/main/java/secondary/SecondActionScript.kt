package secondary

import app.cat.CatScene

/** The standing cat's second action: it looks around. */
class SecondActionScript : CatScene() {
    override fun run() {
        // Runs once when the script starts. The look-around clip is the whole action.
        playAnimation("idle/look_around")
        finishIfEmpty()
    }
}
