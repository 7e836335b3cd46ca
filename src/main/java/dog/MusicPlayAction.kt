package dog

import app.command.Command

/** The dog by the bench while music plays: it howls along once, with the howl sound. */
class MusicPlayAction : Command() {
    private val description = "musicPlay"

    override fun describe(): String = description

    override fun execute() {
        location.spineActor.isVisible = true
        // The howl starts with the clip and is not stopped when the clip ends.
        location.soundManager.play("village_dog_howl")
        location.animationQueue.setAnimation(0, "sit/old/howls", false)
    }

    override fun update(dt: Float) = waitTrack(0, dt)
}
