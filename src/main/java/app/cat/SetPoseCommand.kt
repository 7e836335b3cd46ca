package app.cat

import animal.script.AnimalScript
import animal.script.Pose
import animal.script.WalkScript
import app.command.Command
import transition.TransitionBase

/**
 * Changes the animal's pose: runs the pose activity its actor makes for [pose], and finishes with
 * it. When the script refuses the transition, the pose is set at once without the activity.
 */
class SetPoseCommand(private val pose: Pose) : Command() {
    private var activity: Command? = null

    override fun describe(): String = "setPose(" + pose + ")"

    override fun execute() {
        // Runs only inside a WalkScript; any other location throws ClassCastException.
        val script = location as WalkScript
        val animal = script.animal
        // A refused transition still takes the pose, only without its clip.
        if (script is AnimalScript &&
            !script.isTransitionAllowed(TransitionBase.State.of(animal.pose), TransitionBase.State.of(pose))
        ) {
            animal.pose = pose
            finish()
            return
        }
        val activity = animal.getPoseActivity(pose)
        this.activity = activity
        activity.location = location
        activity.execute()
        // An activity done at once finishes here, without waiting for update.
        if (activity.isDone) {
            finish()
        }
    }

    override fun update(dt: Float) {
        val activity = this.activity ?: return
        activity.update(dt)
        if (activity.isDone) {
            finish()
        }
    }

    override fun stop() {
        super.stop()
        // Stops the pose activity too, so its clip does not run on after the command.
        activity?.stop()
    }
}
