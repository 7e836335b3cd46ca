package dog

import app.command.Command
import time.Clock
import village.Human

/** The dog has come up to [human] on the bench: it makes friends, and remembers when. */
class HumanApproachAction(private val human: Human) : Command() {
    private val description = "humanApproach($human)"

    override fun describe(): String = description

    override fun execute() {
        location.spineActor.isVisible = true
        location.animationQueue.setAnimation(0, "idle/be_friends", false)
    }

    /**
     * The actor must be a DogActor. lastTime is set only when be_friends ends.
     */
    override fun update(dt: Float) = waitTrack(0, dt) {
        (location.spineActor as DogActor).lastTime = Clock.nowMillis()
    }
}
