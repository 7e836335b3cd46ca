package core

/**
 * Debug switches of the program.
 */
object Debug {
    /** Shows debug helpers in the scene, such as walk target markers. Off. */
    var enabled = false
}
