package village

import app.command.BarrierCommand
import app.command.Command
import app.command.PauseCommand
import app.command.WaitCommand
import kotlin.reflect.KClass

/**
 * A script's command queue. Commands run one at a time in the order queued: each gets the script
 * as its location, the script is told (setState), the command executes, and then it is updated
 * every tick (seconds) until it is done. When the queue runs empty, the AI that a pair behaviour
 * injected is asked for more, once a tick (without one, the script classes refill from doTick).
 * The queue also ticks the queue of the script's running sub-script, which never ticks its own.
 */
class ActionUtil(private val script: ScriptSpineActor) {
    /**
     * The head of the list is the next command to run.
     */
    private val pending = ArrayList<Command>()

    /** Where addNext inserts: after the commands added next since the current one started. */
    private var nextIndex = 0
    /**
     * This goes false in reset and true again in start. While it is false, no command updates and
     * think is not called.
     */
    private var running = true

    /** The command running, or the last one stopped until the queue moves on; null when idle. */
    var current: Command? = null
        private set

    fun current(): Command? = current

    /** The type of the current command; the type a CommandRegistry asked for, if it made it. */
    fun currentType(): KClass<*>? = current?.type

    fun getCurrentType(): KClass<*>? = currentType()

    fun getCurrentCommandClass(): KClass<*>? = currentType()

    fun commandClass(): KClass<*>? = currentType()

    val currentClass: KClass<*>?
        get() = currentType()

    fun add(cmd: Command) {
        cmd.location = script
        pending.add(cmd)
    }

    fun addCommand(cmd: Command) = add(cmd)

    /** Queues [cmd] before the pending commands; several in a row keep their order. */
    fun addNext(cmd: Command) {
        cmd.location = script
        // Successive addNext calls keep their order. For example, addNext(A) then addNext(B) gives
        // [A, B, ...older].
        pending.add(nextIndex.coerceAtMost(pending.size), cmd)
        nextIndex++
    }

    /** True when nothing runs (a stopped current command counts as ended) and nothing is queued. */
    fun isEmpty(): Boolean {
        val cur = current
        // A stopped command counts as ended before processNext has finished it.
        return (cur == null || cur.isDone || cur.isStopped) && pending.isEmpty()
    }

    /** The first queued command of [type] (or its subclass), else the current one if it is one. */
    fun find(type: KClass<*>): Command? {
        // Queued commands are checked before the current one.
        pending.firstOrNull { type.isInstance(it) }?.let { return it }
        return current?.takeIf { type.isInstance(it) }
    }

    /**
     * Starts the next queued command if the current one has ended; false when none was started.
     * A queued command already stopped is finished without running.
     */
    fun processNext(): Boolean {
        val cur = current
        if (cur != null && !cur.isDone && !cur.isStopped) return false
        if (cur != null) {
            // current is cleared before finish is called. A done command is not finished a second
            // time.
            current = null
            if (!cur.isDone) cur.finish()
        }
        while (pending.isNotEmpty()) {
            val cmd = pending.removeAt(0)
            // Once a command starts, addNext inserts at the head again.
            nextIndex = 0
            if (cmd.isDone) continue
            if (cmd.isStopped) {
                cmd.finish()
                continue
            }
            current = cmd
            cmd.location = script
            // The script is told about the command before it executes.
            script.setState(cmd)
            cmd.execute()
            // At most one command starts per call.
            return true
        }
        return false
    }

    /** One tick of [dt] seconds. */
    fun tick(dt: Float) {
        if (running) {
            var thought = false
            // The loop lets commands that end at once hand over to the next within the same tick.
            while (!script.finished) {
                val cur = current
                if (cur != null && !cur.isDone && !cur.isStopped) {
                    cur.update(dt)
                    // A command that finished in its update is followed by the next one in this
                    // tick.
                    if (!cur.isDone) break
                }
                if (processNext()) {
                    // A command started this tick is updated from the next tick on.
                    val started = current
                    if (started != null && !started.isDone) break
                    // A command that was already done after execute is skipped over in the same
                    // tick.
                    continue
                }
                // The AI is asked at most once a tick, so an AI that queues nothing cannot spin
                // the loop.
                if (thought) break
                thought = true
                think()
                if (pending.isEmpty()) break
            }
        }
        (script.subScript as? ScriptSpineActor)?.let {
            // This runs even while the queue is paused, after this queue's own commands.
            if (!it.finished) it.commandQueue.tick(dt)
        }
    }

    /** The injected pair AI queues the next steps; the script classes refill their own queues. */
    private fun think() {
        script.injectedAi?.invoke(script)
    }

    /** Finishes a current command that waits to be released (barrier, pause, open wait). */
    fun interrupt() {
        val cur = current
        if (cur == null || cur.isDone) return
        // Only commands that wait to be released are finished here. Anything else keeps running.
        if (cur is BarrierCommand || cur is PauseCommand || (cur is WaitCommand && cur.waitsForRelease)) {
            cur.finish()
        }
    }

    /** Stops the current command and every queued one; each is finished when the queue moves on. */
    fun cancel() {
        // Nothing is removed. The stopped commands stay queued, and isEmpty stays false until
        // processNext has drained and finished them.
        current?.stop()
        for (cmd in pending) {
            cmd.stop()
        }
    }

    fun cancelAll() = cancel()

    /** Finishes the current command and every queued one, in order, and empties the queue. */
    fun finishAll() {
        val cur = current
        current = null
        // current is cleared before it is finished, the same as in processNext.
        if (cur != null && !cur.isDone) cur.finish()
        while (pending.isNotEmpty()) {
            val cmd = pending.removeAt(0)
            if (!cmd.isDone) cmd.finish()
        }
        nextIndex = 0
    }

    /** Drops the queued commands; the current one runs on. */
    fun clear() {
        pending.clear()
        nextIndex = 0
    }

    fun clearQueue() = clear()

    /** Takes [cmd] out of the queue, if it waits there. */
    fun remove(cmd: Command) {
        val index = pending.indexOf(cmd)
        if (index < 0) return
        pending.removeAt(index)
        // For example, with nextIndex 2, removing index 0 leaves nextIndex 1, still just after the
        // addNext block.
        if (index < nextIndex) nextIndex--
    }

    /** Drops the queued commands that match [predicate]. */
    fun removeWhere(predicate: (Command) -> Boolean) {
        // pending is refilled rather than replaced.
        val kept = pending.filterNot(predicate)
        pending.clear()
        pending.addAll(kept)
        // This only keeps the index within the list's bounds.
        nextIndex = nextIndex.coerceAtMost(pending.size)
    }

    fun removeIf(predicate: (Command) -> Boolean) = removeWhere(predicate)

    /** Drops everything without finishing it (the current command is stopped) and pauses the queue. */
    fun reset() {
        val cur = current
        current = null
        // The command is stopped but not finished, after current has been cleared.
        cur?.stop()
        // The sub-script the queue was running is dropped with it (a pair scene taking the script
        // over must not leave the old one ticking under it).
        script.subScript?.cancel()
        pending.clear()
        nextIndex = 0
        // While paused, tick updates nothing and does not think until start is called.
        running = false
    }

    /** Resumes the queue: from the next tick, it runs, and thinks when empty. */
    fun start() {
        running = true
    }

    companion object {
        fun cancelAll(queue: ActionUtil) = queue.cancel()
    }
}
