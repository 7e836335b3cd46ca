package core

import config.GameSpeed

/** Whether debug output is on: the build's debug flag. */
object Debug {
    /**
     * Read on every access, so a change to GameSpeed.debug shows at once.
     */
    val enabled: Boolean
        get() = GameSpeed.debug

    val isEnabled: Boolean
        get() = enabled
}
