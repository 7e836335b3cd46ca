package village

import animal.script.Animal
import animal.script.AnimalScript
import app.command.Command
import level.Level
import script.ScreenHost

/**
 * A controller that an animal walks to (GoTargetScript) and that, once reached, runs a script on
 * the animal: its own createScript(), or one that runs its createCommand(). Besides the
 * controller's settings it says how near counts as arrived, where around the x the animal settles
 * and how many animals it takes.
 */
abstract class TargetScript : ActorController() {
    private var distance = 0f
    private var capacity = 1
    private var slots: Array<SceneContent.Slot> = arrayOf()
    private var enabled = true
    private var anchored = false
    private var keepDirection = false

    /** The place the target is on. */
    val spot: Level.LevelId
        get() = levelId

    /** Within this distance of the x the target counts as reached. */
    fun setDistance(distance: Float) {
        this.distance = distance
    }

    /**
     * resolvePosition reads this as the arrival distance; it stays 0 until setDistance is called.
     */
    override fun getArrivalDistance(): Float = distance

    fun setCapacity(capacity: Int) {
        this.capacity = capacity
    }

    fun setSlots(slots: Array<SceneContent.Slot>) {
        this.slots = slots
    }

    /** The index of the slot the animal takes: the first. */
    fun slotId(): Int = 0

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun setAnchored(anchored: Boolean) {
        this.anchored = anchored
    }

    fun setKeepDirection(keepDirection: Boolean) {
        this.keepDirection = keepDirection
    }

    /** Whether what the target waits for has happened; always, unless a subclass says. */
    open fun isTriggered(): Boolean = true

    /** The command the animal runs at the target, when there is no script. */
    open fun createCommand(): Command? = null

    /** The script the animal runs at the target. */
    public override fun createScript(): ScreenHost? = null

    /**
     * False when the target is disabled or not yet triggered. createScript(animal) does not check
     * this itself.
     */
    fun isScriptEnabled(): Boolean = enabled && isTriggered()

    /** The script [animal] runs at the target: createScript(), else one running createCommand(). */
    fun createScript(animal: Animal): ScreenHost {
        // The no-argument createScript wins; createCommand is asked only when it returns null.
        val script = createScript()
        if (script != null) {
            return script
        }
        // A target with neither a script nor a command is a setup error: error() throws
        // IllegalStateException naming the target.
        val command = createCommand() ?: error("target has neither a script nor a command: " + this)
        return CommandScript(command)
    }

    /** Runs one command, then finishes. */
    private class CommandScript(private val command: Command) : AnimalScript("targetCommand") {
        override fun run() {
            enqueueCommand(command)
            // The command is queued before finishIfEmpty is called.
            finishIfEmpty()
        }
    }
}
