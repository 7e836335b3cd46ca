package animal.script

/**
 * The body pose an animal holds between moves: standing or sitting. Callers also reach it as
 * AnimalPose, DogPose and AnimalMode.
 */
enum class Pose {
    STAND,
    SIT,
}

typealias AnimalPose = Pose
typealias DogPose = Pose
typealias AnimalMode = Pose
/**
 * AnimalAction is the same enum again, holding only STAND and SIT.
 */
typealias AnimalAction = Pose
