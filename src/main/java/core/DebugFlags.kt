package core

import rs.core.event.ObservableValue

/** Switches of the debug build that change how the village runs. */
object DebugFlags {
    /** Showing the landscape as a showcase: actors are not started, every prop is loaded. */
    var isShowcase = false

    /** Showing the landscape as a preview: actors are not started, every prop is loaded. */
    var isPreview = false

    /**
     * Follows Debug.enabled on each read. ignoreActors is observable so that listeners can react
     * when it changes.
     */
    val isDebug: Boolean
        get() = Debug.enabled

    /** Actors are kept but not started while true. */
    val ignoreActors = ObservableValue(false)
}
