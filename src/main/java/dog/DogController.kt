package dog

import animal.script.Animal
import animal.script.Pose
import app.command.Command

/**
 * The dog's pose change: plays "pose_change/<from>_to_<to>" on track 0 and takes the new pose
 * when the clip ends. Finishes at once when the dog already has the pose.
 */
class DogController(private val pose: Pose) : Command() {
    private val description = "pose($pose)"

    override fun describe(): String = description

    override fun execute() {
        // The location's actor must be an Animal, or the cast throws.
        val dog = location.spineActor as Animal
        if (dog.pose == pose) {
            finish()
            return
        }
        dog.isVisible = true
        // Poses A and B give "pose_change/a_to_b", from the lowercased pose names.
        location.animationQueue.setAnimation(0, "pose_change/${dog.pose.name.lowercase()}_to_${pose.name.lowercase()}", false)
    }

    /**
     * The new pose is set only when the clip on track 0 ends.
     */
    override fun update(dt: Float) = waitTrack(0, dt) {
        (location.spineActor as Animal).pose = pose
    }
}
