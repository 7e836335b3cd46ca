package app.command

/**
 * Waits [durationMs] ms of command time, then finishes.
 */
open class TimedCommand(private val durationMs: Long) : Command() {
    private var elapsedMs = 0f

    constructor(durationMs: Int) : this(durationMs.toLong())

    override fun describe(): String = "timed($durationMs)"

    override fun update(dt: Float) {
        // dt is in seconds, so 0.016 s adds 16 ms.
        elapsedMs += dt * 1000f
        // Being stopped ends the wait early.
        if (elapsedMs >= durationMs || isStopped) finish()
    }
}

/** A pause of [delayMs] ms in the queue. */
open class DelayCommand(private val delayMs: Long) : TimedCommand(delayMs) {
    override fun describe(): String = "delay($delayMs)"
}

/**
 * Sleep, WaitMillisCommand and WaitAction are all DelayCommand.
 */
typealias Sleep = DelayCommand

typealias WaitMillisCommand = DelayCommand

typealias WaitAction = DelayCommand
