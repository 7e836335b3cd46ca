package config

import rs.core.event.ObservableValue

/**
 * Build flags: a debug build and a beta build. Both are off in a release build. Also debug
 * display switches.
 */
object GameSpeed {
    /**
     * Plain static fields on the JVM, so Java code reads and writes them directly.
     */
    @JvmField
    var debug = false

    @JvmField
    var beta = false

    /** Debug: shows each actor's pivot marker. */
    @JvmField
    val showPivots = ObservableValue(false)

    /** Debug: shows grandpa's mood indicator, unless the indicators are locked off. */
    @JvmField
    var showMoodIndicator = false

    /**
     * While set, the mood indicator stays off even when showMoodIndicator is true.
     */
    @JvmField
    var moodIndicatorLocked = false
}
