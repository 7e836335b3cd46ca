package app.cats

import app.command.BarrierCommand
import app.command.CompleteAction
import app.command.DelayAction
import app.command.EndCommand
import app.command.WaitMillisCommand
import app.command.WalkTo
import app.grandma.GrandmaBenchScript
import app.grandpa.ArtistScene
import kotlin.random.Random
import village.ScriptSpineActor

class MonaLisaVisitBehavior(grandpaScript: ScriptSpineActor, grandmaScript: ScriptSpineActor, startNow: DualScriptBehavior.StartMode) : DualScriptBehavior(grandpaScript, grandmaScript, startNow) {
    init {
        // Each side ends its own part: grandpa's walk away must not cut off grandma's reaction.
        allowFinish = false
    }

    override fun thinkingA(s: ScriptSpineActor) {
        require(s is ArtistScene)

        s.enqueueCommand(s.PlayAnimCommand("artist/monalisa/start"))

        // Each of the six main steps may be preceded by its optional step with a one-in-three
        // chance; optionalSteps needs at least seven entries.
        repeat(6) {
            if (Random.nextInt(3) == 0) {
                s.enqueueCommand(s.PlayAnimCommand(ArtistScene.optionalSteps[it]))
            }
            s.enqueueCommand(s.PlayAnimCommand(ArtistScene.mainSteps[it]))
        }

        s.enqueueCommand(s.PlayAnimCommand(ArtistScene.optionalSteps[6]))
        // The barrier lines A up with B's barrier, so the finish plays after the grandma's idle.
        s.enqueueCommand(BarrierCommand())
        s.enqueueCommand(s.PlayAnimCommand("artist/monalisa/finish"))
        s.enqueueCommand(WalkTo(9, WalkTo.Kind.MOVE))

        s.enqueueCommand(EndCommand())
    }

    override fun thinkingB(s: ScriptSpineActor) {
        require(s is GrandmaBenchScript) { "grandma on bench expected" }

        s.enqueueCommand(s.PlayAnimCommand("monalisa/start"))
        s.enqueueCommand(s.PlayAnimCommand("monalisa/idle"))
        s.enqueueCommand(BarrierCommand())
        // After the shared barrier the grandma waits three seconds before reacting, while the
        // artist finishes and walks away.
        s.enqueueCommand(WaitMillisCommand(3000L))
        s.enqueueCommand(s.PlayAnimCommand("monalisa/reaction"))
        s.enqueueCommand(s.PlayAnimCommand("monalisa/reaction"))
        // Then she leaves the bench as her bench scene does: stands up and walks home.
        s.enqueueCommand(s.BenchAction("bench/end"))
        s.enqueueCommand(DelayAction(2))
        s.enqueueCommand(CompleteAction())
        s.enqueueCommand(s.createLeaveCommand())
        s.enqueueCommand(EndCommand())
    }
}

/** The Mona Lisa idle clips (7) that may come before each paint step, and after the last. */
private val ArtistScene.Companion.optionalSteps: Array<String> get() = getMonalisaIdlePaths()

/** The six Mona Lisa paint clips. */
private val ArtistScene.Companion.mainSteps: Array<String> get() = getMonalisaPaintPaths()
