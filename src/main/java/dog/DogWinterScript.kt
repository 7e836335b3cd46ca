package dog

import app.command.DelayCommand

/** The dog waits [delayMs] ms, then idles one round where it stands. */
class DogWinterScript(private val delayMs: Long) : DogScript() {
    override fun doStart() {
        // The delay is queued first, so the idles wait for it.
        enqueueCommand(DelayCommand(delayMs))
        enqueueScript(RandomIdleDogScript())
        finishIfEmpty()
    }
}
