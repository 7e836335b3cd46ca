/*
 * Shows the actor, switches it to the run set when asked, and plays the non-looping base "/start"
 * clip on track 0. update finishes the command once that track completes.
 */
package app.command

import rs.lib.mp.gl.actor.setVisible
import spine.actor.AnimationSettings

class StartMoveCommand(
    private val run: Boolean = false
) : Command() {

    private val description = "startMove(run=$run)"

    override fun describe(): String = description

    override fun update(dt: Float) {
        waitTrack(0, dt)
    }

    override fun execute() {
        location.activeSet.setVisible(true)
        if (run) {
            location.runAnimation()
        }
        location.animationQueue.setAnimation(0, AnimationSettings(location.spineActor.baseName + "/start", false))
    }
}
