/*
 * Plays a scene in which a fishing cat is caught by a napping grandpa, with one step method for
 * the cat's script and one for grandpa's. The cat's part plays its busted clip, turns round, runs
 * off, then walks to a fishing spot and sits. Grandpa's part drops what he had queued, plays a
 * wake-up clip and a busted clip in a seasonal variant, then posts the fishing_sleep task. Each
 * part ends its queue with a done command.
 */
package app.cats

import animal.script.AnimalPose
import human.HeadTurnHuman
import app.cat.Cat
import app.cat.FishingCatBehavior
import app.cat.FishingTarget
import app.cat.SetPoseCommand
import app.command.BarrierCommand
import app.command.DoneCommand
import app.command.MoveCommand
import app.command.SetModeCommand
import app.grandpa.GrandpaBaseAction
import direction.opposite
import geom.Point
import village.ScriptSpineActor

class FishingSleepScene(catScript: ScriptSpineActor, grandpaScript: ScriptSpineActor) :
    DualScriptBehavior(catScript, grandpaScript, DualScriptBehavior.StartMode.BOTH) {
    override fun onFirstActorStep(s: ScriptSpineActor) {
        // Only a fishing cat can play the first part; its actor is the cat.
        require(s is FishingCatBehavior)
        val cat = s.spineActor as Cat

        s.enqueueCommand(BarrierCommand())
        s.playAnimationOnce("grandpa/fisher/fishing_busted")
        s.scheduleCallback {
            s.setDirection2(s.direction2.opposite())
            cat.setPose(AnimalPose.STAND)
        }

        s.enqueueCommand(SetModeCommand("run"))
        // The flee point is read from the cat's position when this step runs, not when the move
        // starts: a cat at x=500 runs to x=300 at the same z.
        val scurry = MoveCommand(Point(s.spineActor.worldX - 200.0f, s.spineActor.worldZ))
        scurry.setFast(true)
        s.enqueueCommand(scurry)
        s.enqueueCommand(SetModeCommand("walk"))
        // This end point is also fixed now, before the cat has run. Waiting for the move to end
        // keeps the sit pose and the done command from starting mid-walk.
        val moveTarget = FishingTarget(s).computeTarget(s)
        val finalMove = MoveCommand(moveTarget)
        finalMove.setWaitForEnd(true)
        s.enqueueCommand(finalMove)
        s.enqueueCommand(SetPoseCommand(AnimalPose.SIT))
        s.enqueueCommand(DoneCommand())
    }

    override fun onSecondActorStep(s: ScriptSpineActor) {
        check(s is GrandpaBaseAction)

        // Only the season id "winter" picks the winter clips; every other season uses the plain
        // ones.
        val isWinter = s.landscape.context.state.climate.seasonId() == "winter"
        // Clearing first drops whatever grandpa had queued, so the two clips below are the next
        // things he plays.
        s.commandQueue.clear()
        s.enqueueCommand(BarrierCommand())
        s.playAnimation(
            if (isWinter) "winter_fishing/sleep/finish" else "fishing_sleep_end",
        )
        s.playAnimation(
            if (isWinter) "winter_fishing/sleep/fishing_cat_busted" else "fishing_cat_busted",
        )
        s.scheduleCallback {
            // Grandpa's nap is over once the busted clip is done.
            s.eventBus.addTask("fishing_sleep")
            s.human.setHeadVariation(HeadTurnHuman.HeadMode.RANDOM)
        }
        s.commandQueue.addCommand(DoneCommand())
    }
}
