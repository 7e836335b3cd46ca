package engine

/**
 * The engine's running state: whether the game is paused and how fast game time runs (1 is real
 * time). isDebug is the build's debug flag (config.GameSpeed.debug).
 */
object GameSpeed {
    var paused = false
    var speed = 1f

    val isDebug: Boolean
        get() = config.GameSpeed.debug
}
