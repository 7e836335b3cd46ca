package transition

import animal.script.Pose

/**
 * Pose transitions of an animal: the body states a pose change goes between.
 */
abstract class TransitionBase {
    enum class State {
        STAND,
        SIT,
        LIE;

        companion object {
            /**
             * LIE has no matching pose. The when must name every Pose.
             */
            fun of(pose: Pose): State = when (pose) {
                Pose.STAND -> STAND
                Pose.SIT -> SIT
            }
        }
    }
}
