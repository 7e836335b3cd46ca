package animal.script

import app.command.Command
import transition.TransitionBase
import village.ActivityResult

/**
 * Base of the animal scripts (cats, dogs, walks to targets). It runs its hooks in a fixed order:
 * at start randomizeSpeed, onStart and onEnter (then the script's run); every frame onPreUpdate,
 * update(dt), onUpdate and updateFade(dt); whenever the command queue runs empty (and no pair AI
 * drives the script) the refill hooks onReset, scheduleActions, setupRandomActivities, doThink and
 * onTick; at the end onCancel (if cancelled), onFinish, onExit and onDispose.
 */
abstract class AnimalScript(id: String) : WalkScript(id) {

    /**
     * Turns the animal to face [direction] (1 or 2) with its turn clip; any other direction, or
     * the one it already faces, finishes at once.
     */
    class DirectionCommand(private val direction: Int) : Command() {
        private var turn: Command? = null

        override fun describe(): String = "direction(" + direction + ")"

        override fun execute() {
            // Only a WalkScript can make the turn; any other location finishes without turning.
            val script = location as? WalkScript
            if (script == null || (direction != 1 && direction != 2)) {
                finish()
                return
            }
            val turn = script.TurnActivity(direction)
            this.turn = turn
            // The turn runs in this command's script, so it acts on the same animal.
            turn.location = location
            turn.execute()
            // A turn done at once finishes the command here, and update then has nothing to do.
            if (turn.isDone) {
                finish()
            }
        }

        override fun update(dt: Float) {
            // Null when execute finished early.
            val turn = this.turn ?: return
            turn.update(dt)
            if (turn.isDone) {
                finish()
            }
        }

        override fun stop() {
            super.stop()
            // Stops the running turn too, so its clip does not go on after the command.
            turn?.stop()
        }
    }

    /** Queues the change of the animal's pose to [mode]. */
    fun setMode(mode: AnimalMode) {
        setPose(mode)
    }

    override fun doStart() {
        super.doStart()
        randomizeSpeed()
        onStart()
        onEnter()
    }

    override fun doTick(delta: Long) {
        super.doTick(delta)
        // The base tick can finish the script; no hook runs on a finished one.
        if (finished) {
            return
        }
        onPreUpdate()
        update(delta)
        onUpdate()
        updateFade(delta)
        // Checked after the frame hooks, which may finish the script or queue commands; refill
        // only when nothing is queued and no pair AI drives it.
        if (!finished && injectedAi == null && commandQueue.isEmpty()) {
            onReset()
            scheduleActions()
            setupRandomActivities()
            doThink()
            onTick()
        }
    }

    override fun doFinish() {
        super.doFinish()
        // onCancel runs before onFinish, and only for a cancelled script.
        if (isCancelled) {
            onCancel()
        }
        onFinish()
        onExit()
        onDispose()
    }

    override fun handleActivity(activityId: String): ActivityResult {
        // Every request goes through checkActivity, so subclasses override that or onActivity
        // rather than this.
        return checkActivity(activityId)
    }

    /** Answers an activity request; asks onActivity unless overridden. */
    open fun checkActivity(activityId: String): ActivityResult = onActivity(activityId)

    /** Answers an activity request; refuses unless overridden. */
    open fun onActivity(activityId: String): ActivityResult = ActivityResult.REJECT

    /** Whether the script lets the animal go from pose state [from] to [to] with a transition. */
    open fun isTransitionAllowed(from: TransitionBase.State, to: TransitionBase.State): Boolean = true

    open fun randomizeSpeed() {
    }

    open fun onStart() {
    }

    open fun onEnter() {
    }

    open fun onPreUpdate() {
    }

    /** Every frame, [dt] in ms. */
    open fun update(dt: Long) {
    }

    open fun onUpdate() {
    }

    open fun updateFade(millis: Long) {
    }

    open fun onReset() {
    }

    open fun scheduleActions() {
    }

    open fun setupRandomActivities() {
    }

    open fun doThink() {
    }

    open fun onTick() {
    }

    open fun onCancel() {
    }

    open fun onFinish() {
    }

    open fun onExit() {
    }

    open fun onDispose() {
    }
}
