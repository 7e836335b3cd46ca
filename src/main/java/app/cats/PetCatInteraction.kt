/*
 * Each update queues barrier-separated animations and sounds on its own script, with an intro
 * gated by callsMade and a closing sequence once remainingPets reaches zero. After that, the A
 * side stops and sets done, and the B side stops on its next call. onFinish undoes the cat
 * attachment and the depth override.
 */
package app.cats

import app.cat.YawnCatBehavior
import app.cats.DualScriptBehavior.StartMode
import app.command.BarrierCommand
import app.command.SoundCommand
import app.command.StopCommand
import app.grandma.GrandmaBenchScript
import script.ScreenHost
import village.ScriptSpineActor

/**
 * Grandma, as B, pets the cat, as A, twice; both update methods share the counters, so the order
 * in which they run matters.
 */
class PetCatInteraction(catScript: ScriptSpineActor, grandmaScript: ScriptSpineActor) : DualScriptBehavior(catScript, grandmaScript,
        StartMode.BOTH) {

    private var remainingPets = 2
    private var done = false
    /**
     * Both updates increment it. If A and B alternate, each side plays its intro once: A takes it
     * from 0 to 1, B from 1 to 2, and then neither plays it again.
     */
    private var callsMade = 0

    override fun updateA(s: ScriptSpineActor) {
        require(s is YawnCatBehavior)
        val yc = s

        if (remainingPets == 0) {
            yc.commandQueue.add(StopCommand())
            done = true
            return
        }
        // With alternating calls, the first A call leaves 1 and the second leaves 0 and queues the
        // ending. The third finds 0, stops and sets done.
        remainingPets--

        if (callsMade != 2) {
            yc.attachCat()
            yc.enqueueCommand(BarrierCommand())
            yc.playAnimationOnce("grandma/pet/call_cat")
            yc.enqueueCommand(BarrierCommand())
            val meow = SoundCommand("core/cat-01")
            meow.delay = 500L
            meow.volume = 0.1f
            yc.enqueueCommand(meow)
            yc.playAnimation("grandma/pet/start")
            callsMade++
        }

        yc.enqueueCommand(BarrierCommand())
        val purr = SoundCommand("village/cat_purr_long.ogg")
        purr.delay = 500L
        yc.enqueueCommand(purr)
        yc.playAnimation("grandma/pet/pet_cat")

        if (remainingPets == 0) {
            yc.enqueueCommand(BarrierCommand())
            yc.playAnimation("grandma/pet/end")
            // Once petting is over, release the cat and shift back to the idle position
            yc.enqueueScript(object : ScreenHost() {
                override fun run() {
                    yc.detachCat()
                    val s = yc.spineActor
                    // Moves left by the x component of DEFAULT_OFFSET, scaled by the actor's
                    // screen scale.
                    s.screenX -= (YawnCatBehavior.DEFAULT_OFFSET.toArray()[0] * s.screenScale)
                    s.setAnimation("idle/default")
                    finish()
                }
            })
        }
    }

    override fun updateB(s: ScriptSpineActor) {
        check(s is GrandmaBenchScript)
        val gp = s

        if (done) {
            gp.commandQueue.add(StopCommand())
            return
        }

        if (callsMade != 2) {
            val catSet = gp.navigation.getNode(34).getPoint()
            // Node 34's second coordinate plus 64: a value of 300 gives 364; onFinish resets it to
            // NaN.
            gp.activeSet.pseudoZ = catSet.toArray().get(1) + 65f - 1f
            gp.enqueueCommand(BarrierCommand())
            gp.playAnimation("cat/pet/call")
            gp.enqueueCommand(BarrierCommand())
            gp.playAnimation("cat/pet/start")
            callsMade++
        }

        gp.enqueueCommand(BarrierCommand())
        gp.playAnimation("cat/pet/default")

        // updateA decrements remainingPets, so B plays its ending only on a call that follows A's
        // last pet.
        if (remainingPets == 0) {
            gp.enqueueCommand(BarrierCommand())
            gp.playAnimation("cat/pet/end")
        }
    }

    private val behaviorA: ScriptSpineActor get() = scriptA

    private val behaviorB: ScriptSpineActor get() = scriptB

    override fun onFinish() {
        val yc = behaviorA
        check(yc is YawnCatBehavior)
        if (yc.isCatHidden()) {
            yc.detachCat()
        }
        val gp = behaviorB
        check(gp is GrandmaBenchScript)
        gp.activeSet.pseudoZ = Float.NaN
    }
}
