package app.command

/**
 * Ends the current locomotion: when a walk or run clip plays on track 0, the stop clip is played
 * (StopMoveCommand) and the command finishes with it; otherwise it finishes at once.
 */
class CompleteAction : Command() {
    private val stopMove = StopMoveCommand()

    override fun describe(): String = "completeAction"

    override fun execute() {
        val actor = location.spineActor
        val clip = actor.animationNames[0]
        // Only locomotion clips get the stop clip: the actor's base animation, run or walk. Any
        // other clip ends the command at once.
        if (!clip.startsWith(actor.baseAnimation + "/") && !clip.startsWith("run/") && !clip.startsWith("walk/")) {
            finish()
            return
        }
        // StopMoveCommand is not queued itself, so it is bound to this script before it runs.
        stopMove.location = location
        stopMove.execute()
    }

    override fun update(dt: Float) {
        stopMove.update(dt)
        // Being stopped also ends the command, even while the stop clip is still playing.
        if (stopMove.isDone || isStopped) finish()
    }
}
