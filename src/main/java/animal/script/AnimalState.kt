package animal.script

/** The pose state of an animal, as the cat scenes name it. */
typealias AnimalState = Pose
