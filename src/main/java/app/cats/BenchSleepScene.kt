/*
 * Stages a two-actor bench nap: enter fills the first script's queue and resume fills the
 * second's, each with four sleep clips, each clip followed by a barrier, and each queue ending in
 * a stop. A callback keeps the second actor's pseudoZ one above the first actor's worldZ until
 * onFinish clears it.
 */
package app.cats

import app.command.Command
import app.command.AnimationAction
import app.command.BarrierCommand
import app.command.StopCommand
import app.grandma.GrandmaBenchScript
import app.grandpa.BenchScene
import village.ScriptSpineActor

class BenchSleepScene(grandpaScript: ScriptSpineActor, grandmaScript: ScriptSpineActor, startNow: DualScriptBehavior.StartMode) : DualScriptBehavior(grandpaScript, grandmaScript, startNow) {
    /**
     * Sets pseudoZ back to NaN, undoing the value written by the callback queued in resume.
     */
    override fun onFinish() {
        scriptB.activeSet.pseudoZ = Float.NaN
    }

    override fun enter(s: ScriptSpineActor) {
        require(s is BenchScene)
        // sleepAnimations() must hold at least four names, or the indexing throws.
        for (i in 0 until 4) {
            s.enqueueCommand((s.SleepAnimation(BenchScene.sleepAnimations()[i])))
            s.enqueueCommand((BarrierCommand()))
        }
        s.enqueueCommand((s.SleepAnimation("bench/bench_sleep_finish")))
        s.enqueueCommand((BarrierCommand()))
        s.enqueueCommand((StopCommand()))
    }

    override fun resume(s: ScriptSpineActor) {
        s.scheduleCallback {
            // Example: a first actor at worldZ 12 gives the second actor's set a pseudoZ of 13.
            s.activeSet.pseudoZ = scriptA.spineActor.worldZ+1f
        }
        require(s is GrandmaBenchScript)
        for (i in 0 until 4) {
            s.enqueueCommand((s.SleepAnimation(GrandmaBenchScript.sleepAnimations()[i])))
            s.enqueueCommand((BarrierCommand()))
        }
        s.enqueueCommand((BarrierCommand()))
        s.enqueueCommand((StopCommand()))
    }
}

/** One sleep clip, played to its end. */
private fun ScriptSpineActor.SleepAnimation(name: String): Command = AnimationAction(name)
