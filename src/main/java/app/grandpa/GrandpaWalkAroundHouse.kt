/*
 * Walks grandpa with the umbrella around the house in a repeating loop. He starts at node 34 with
 * a one-step delay. fillQueue walks him to node 45 and plays a turn-around sequence, pausing 2 s
 * at the far angle, then does the same at node 11 with the mirrored clips. Each WaitTracksCommand
 * lets the walk's tracks finish before the turn clips start.
 */
package app.grandpa

import human.AnimCommands
import spine.actor.SpineActor
import app.command.WaitCommand
import app.command.WaitTracksCommand
import app.command.WalkTo

class GrandpaWalkAroundHouse() : GrandpaBaseAction("grandpa_walk_around_house") {
    override fun fillQueue() {
        addCommand(WalkTo(45, WalkTo.Mode.MOVE))
        addCommand(WaitTracksCommand().apply {
            setWaitLoop(true)
        })
        addCommand(AnimCommands.PlayAnimation("walk/0_to_from_45", "all"))
        addCommand(AnimCommands.PlayAnimation("walk/from_45_to_from_90", "all", true))
        addCommand(WaitCommand(2))
        addCommand(AnimCommands.PlayAnimation("walk/from_90_to_from_45", "all"))
        addCommand(AnimCommands.PlayAnimation("walk/from_45_to_0", "all"))
        addCommand(WalkTo(11, WalkTo.Mode.MOVE))
        addCommand(WaitTracksCommand().apply {
            setWaitLoop(true)
        })
        addCommand(AnimCommands.PlayAnimation("walk/0_to_45", "all"))
        addCommand(AnimCommands.PlayAnimation("walk/45_to_90", "all", true))
        addCommand(WaitCommand(2))
        addCommand(AnimCommands.PlayAnimation("walk/90_to_45", "all"))
        addCommand(AnimCommands.PlayAnimation("walk/45_to_0", "all"))
    }

    override fun onStart() {
        super.onStart()
        playUmbrellaAnimation()
    }

    init {
        getBody().setInertiaMode(SpineActor.InertiaMode.NO_INERTIA)
        // With repeat on, the fillQueue sequence runs again after its last clip.
        setRepeat(true)
    }

    override fun onSetup() {
        // Scales the actor's secondary scale to 10 through the file-private extension below.
        getAnimator().setSecondaryScale(10f)
        placeAtNode(34)
        addCommand(AnimCommands.Delay(1))
    }

}

private fun SpineActor.setSecondaryScale(value: Float) {
    secondaryScale = value
}
