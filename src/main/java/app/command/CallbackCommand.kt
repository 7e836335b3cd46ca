/*
 * Calls the given function with the owning actor at execute and finishes at once, with no
 * per-frame work.
 */
package app.command

import village.ScriptSpineActor

class CallbackCommand(
    private val callback: (ScriptSpineActor) -> Unit
) : Command() {

    private val description = "callback"

    override fun describe(): String = description

    override fun execute() {
        callback(location)
        finish()
    }
}
