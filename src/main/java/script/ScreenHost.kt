package script

import geom.Point
import rs.core.event.Signal
import rs.lib.mp.gl.actor.Actor

/**
 * A script: a behaviour bound to an actor, ticked with it until it finishes. The engine's
 * rs.lib.mp.gl.actor.ActorBase extends it, bound to the actor it is given.
 *
 * Lifecycle: start() runs doInit(), doStart() and then the body run(); every tick runs doTick()
 * until the script finishes; finish() runs doFinish(), tells the parent and then onFinishSignal.
 * A sub-script (runSubScript) has this script as parent and is ticked through it.
 */
open class ScreenHost {
    private var boundActor: Actor? = null
    /**
     * Reading actor before one is bound throws, so check hasActor first.
     */
    open var actor: Actor
        get() = boundActor ?: throw UninitializedPropertyAccessException("Script has no actor")
        set(value) {
            boundActor = value
        }

    /** Whether an actor is bound. */
    val hasActor: Boolean
        get() = boundActor != null

    /** The script that runs this one as a sub-script, or null for the actor's own script. */
    var parent: ScreenHost? = null
        private set

    /** The sub-script running, until it finishes. */
    var subScript: ScreenHost? = null
        private set

    var isStarted = false
        private set
    var isCancelled = false
        private set
    var finished = false
        private set

    /** Set by stop(); the script no longer counts as running. */
    var stopped = false
        private set
    val onFinishSignal = Signal<Event>()

    /** Told once the script has finished, after onFinishSignal. */
    var onFinishCallback: (() -> Unit)? = null

    open fun isFinished(): Boolean = finished

    /** Started and not finished. */
    val isPlaying: Boolean
        get() = isStarted && !finished

    /** Started, not stopped and not finished. */
    @get:JvmName("isRunningValue")
    val isRunning: Boolean
        get() = isStarted && !stopped && !finished

    /**
     * The property getter is renamed for the JVM so it does not clash with this function.
     */
    fun isRunning(): Boolean = isRunning

    /** Whether the script still acts on its own; a pair scene taking it over deactivates it. */
    var isActive = true
        private set

    /** Running, as the yawning cat asks it. */
    val running: Boolean
        get() = isRunning

    fun deactivate() {
        isActive = false
    }

    /** A hook of scripts that clean up when reset (the eating dog empties its mouth). */
    open fun reset() {
    }

    fun start() {
        // start works only once: later calls do nothing, even after the script has finished.
        if (isStarted) return
        isStarted = true
        doInit()
        // doInit or doStart may finish the script, and then the later steps are skipped.
        if (finished) return
        doStart()
        if (finished) return
        run()
    }

    fun tick(deltaMs: Long) {
        // Ticks before start or after finish are ignored. A stopped script that has not finished
        // still ticks.
        if (isStarted && !finished) doTick(deltaMs)
    }

    /** Asks the script to end; the script class decides how (ScriptSpineActor ends its commands first). */
    open fun stop() {
        // Only sets the flag. The script is not finished until finish() is called.
        stopped = true
    }

    /** Stops the script if it still runs. */
    fun stopRunning() {
        if (isRunning) stop()
    }

    fun cancel() {
        // Cancelling a finished script does nothing. isCancelled marks a finish that came from
        // cancel.
        if (finished) return
        isCancelled = true
        finish()
    }

    open fun finish() {
        // finished is set first, so a finish called again from the hooks below returns at once.
        if (finished) return
        finished = true
        // A sub-script still running ends with its parent.
        subScript?.cancel()
        doFinish()
        // Order: doFinish, then the parent, then onFinishSignal, then onFinishCallback.
        parent?.onSubScriptFinish(this)
        onFinishSignal.dispatch(Event(this))
        onFinishCallback?.invoke()
    }

    /** Runs [subScript] as a sub-script on this script's actor; it is ticked through this one. */
    fun runSubScript(subScript: ScreenHost) {
        // A previous sub-script is replaced here, not cancelled.
        subScript.parent = this
        this.subScript = subScript
        // A sub-script that already has its own actor keeps it.
        if (!subScript.hasActor && hasActor) {
            subScript.actor = actor
        }
        // The sub-script may finish while starting, which clears subScript before this call
        // returns.
        subScript.start()
    }

    /** Told when a sub-script has finished. */
    open fun onSubScriptFinish(subScript: ScreenHost) {
        // Compared by identity, so an older sub-script finishing late does not clear a newer one.
        if (this.subScript === subScript) {
            this.subScript = null
        }
    }

    /** The script's body, run once when it starts. */
    open fun run() {
    }

    open fun doInit() {
    }

    open fun doStart() {
    }

    /** One frame of [deltaMs] ms; the base ticks the running sub-script. */
    open fun doTick(deltaMs: Long) {
        // An override that does not call super stops ticking the sub-script.
        subScript?.tick(deltaMs)
    }

    open fun doFinish() {
    }

    class Event(val script: ScreenHost)

    /** Where a script sends its actor: a position, or the place a target script stands for. */
    open class Target() {
        /**
         * Null for a target created without a position, such as a ScriptTarget.
         */
        var position: Point? = null
            private set

        constructor(position: Point) : this() {
            this.position = position
        }
    }

    /** The target that [script] stands for. */
    class ScriptTarget(val script: ScreenHost?) : Target()
}
