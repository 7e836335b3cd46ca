package app.command

/**
 * Waits [seconds] s; without them, waits until it is released from outside (the queue's
 * interrupt, as a partner's barrier does) or stopped.
 */
class WaitCommand(private val seconds: Int? = null) : Command() {
    private var elapsed = 0f

    /** Whether only a release ends the wait. */
    val waitsForRelease: Boolean
        get() = seconds == null

    override fun describe(): String = "wait(${seconds ?: "release"})"

    override fun update(dt: Float) {
        elapsed += dt
        // elapsed is in seconds and is compared with whole seconds. WaitCommand(3) ends on the
        // first update at or past 3.0 s. Without seconds, only a stop ends it here.
        if (isStopped || (seconds != null && elapsed >= seconds)) finish()
    }
}

/** Holds the queue until it is released from outside (the queue's interrupt) or stopped. */
class PauseCommand : Command() {
    override fun describe(): String = "pause"

    override fun update(dt: Float) {
        // A pause finishes only when stopped; nothing else in it ends it.
        if (isStopped) finish()
    }
}

/** Lets the queue go on: finishes at once. */
class ContinueCommand : Command() {
    override fun describe(): String = "continue"

    /**
     * The command finishes on execute, so it never takes an update.
     */
    override fun execute() {
        finish()
    }
}

/** Lets the actor take taps (true) or not. */
class SetInputCommand(private val enabled: Boolean) : Command() {
    override fun describe(): String = "setInput($enabled)"

    override fun execute() {
        // The command finishes at once after setting the flag.
        location.spineActor.setInteractive(enabled)
        finish()
    }
}
