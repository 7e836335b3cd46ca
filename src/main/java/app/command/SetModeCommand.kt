/*
 * Shows the actor's active set, then picks its locomotion and finishes. "walk" and "run" use the
 * actor's own setters, and any other string goes to the spine actor's setMode.
 */
package app.command

import rs.lib.mp.gl.actor.setVisible

class SetModeCommand(private val mode: String) : Command() {
    private val description = "setMode($mode)"

    override fun describe(): String = description

    override fun execute() {
        location.activeSet.setVisible(true)
        if (mode == "walk") {
            location.setWalkAnimation()
        } else if (mode == "run") {
            location.runAnimation()
        } else {
            location.spineActor.setMode(mode)
        }
        finish()
    }
}
