package engine

/**
 * The engine's running state: whether the game is paused and how fast game time runs (1 is real
 * time). isDebug is the build's debug flag (config.GameSpeed.debug).
 */
object GameSpeed {
    var paused = false
    /**
     * A multiplier on real time: 1 is real time, 2 twice as fast.
     */
    var speed = 1f

    /**
     * Read on each access from the build flag.
     */
    val isDebug: Boolean
        get() = config.GameSpeed.debug

    /** Fast speed (testing): grandpa's wander waits 1 s between picks instead of 20 to 30 s. */
    var fast = false

    /** Set while game speed is forced: grandpa's wander does not reschedule itself when he exits. */
    val value = java.util.concurrent.atomic.AtomicBoolean(false)

    /** Game time is frozen: no new idle timers are armed. */
    var isFrozen = false

    /** Test mode: actors do not re-arm their idle timers by themselves. */
    var isTestMode = false

    /** The game is paused, as the dog's start reads it. */
    val isPaused: Boolean
        get() = paused
}
