/*
 * Runs a sub-script on the actor and finishes when the script's one-shot finish signal fires,
 * passing the script to the optional callback first.
 */
package app.command

import script.ScreenHost

class RunScriptCommand(
    private val script: ScreenHost,
    private val callback: ((ScreenHost) -> Unit)? = null
) : Command() {
    override val name = "runScript"

    override fun describe(): String = name

    override fun stop() {
        super.stop()
        if (!script.isRunning()) {
            script.stopRunning()
        }
    }

    override fun execute() {
        script.onFinishSignal.listenOnce {
            callback?.invoke(script)
            // finish is skipped once the actor's finished flag is set.
            if (!location.finished) finish()
        }
        location.runSubScript(script)
    }
}
