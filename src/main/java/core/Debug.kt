package core

import config.BuildFlags

/** Whether debug output is on: the build's debug flag. */
object Debug {
    val enabled: Boolean
        get() = BuildFlags.debug

    val isEnabled: Boolean
        get() = enabled
}
