/*
 * Runs a bench nap shared by grandpa's bench scene (side A) and grandma's bench script (side B).
 * Grandma's first think queues the start of her sleep and several idle loops. Her next think
 * queues the finish clip and her end. Each of grandpa's thinks first lifts him just in front of
 * her, then resumes his own bench round until her finish has been queued.
 */
package app.cats

import app.command.CallbackCommand
import app.command.Command
import app.command.EndCommand
import app.grandma.GrandmaBenchScript
import app.grandpa.BenchScene
import kotlin.random.Random
import script.ScreenHost
import village.ScriptSpineActor

class BenchSleepBehavior(grandpaScript: ScriptSpineActor, grandmaScript: ScriptSpineActor, startNow: DualScriptBehavior.StartMode) : DualScriptBehavior(grandpaScript, grandmaScript, startNow) {
    /**
     * Set when grandma's finish clip and end are queued; from then on grandpa's next think queues
     * his end instead of resuming.
     */
    private var finishedSleep = false
    private var startedSleep = false

    override fun onFinish() {
        scriptA.spineActor.setPseudoZ(Float.NaN)
    }

    private fun raiseAboveOther(s: ScriptSpineActor, event: ScreenHost) {
        // One unit above grandma's world z, so grandpa is drawn in front of her for as long as the
        // pair runs.
        s.spineActor.setPseudoZ(scriptB.spineActor.getWorldZ() + 1f)
    }

    override fun thinkingA(s: ScriptSpineActor) {
        require(s is BenchScene)

        s.scheduleCallback { raiseAboveOther(s, it) }

        if (this.finishedSleep) {
            s.enqueueCommand(EndCommand())
        } else {
            s.enqueueCommand(s.ResumeCommand())
        }
    }

    override fun thinkingB(s: ScriptSpineActor) {
        require(s is GrandmaBenchScript)

        if (startedSleep) {
            s.enqueueCommand(s.PlayAnimCommand("bench/sleep_finish"))
            s.enqueueCommand(EndCommand())
            this.finishedSleep = true
        } else {
            s.enqueueCommand(s.PlayAnimCommand("bench/sleep_start"))
            // nextInt(5, 7) yields 5 or 6, and the inclusive range 0..rounds runs once more, so 6
            // or 7 idle clips are queued.
            val rounds = Random.nextInt(5, 7)
            for (i in 0..rounds) {
                s.enqueueCommand(s.PlayAnimCommand("bench/sleep_idle"))
            }

            startedSleep = true
        }
    }
}

/** Lets grandpa go on with his own bench round: his refill hook queues what he does next. */
private fun BenchScene.ResumeCommand(): Command = CallbackCommand { onReset() }
