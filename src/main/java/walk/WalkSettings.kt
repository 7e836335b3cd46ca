package walk

import landscape.LandscapeView
import navigation.Navigation

/** How actors walk in a landscape: over [network], in the view they are attached to. */
class WalkSettings(val network: Navigation) {
    /**
     * Null until attach, the only place that sets it.
     */
    var view: LandscapeView? = null
        private set

    fun attach(view: LandscapeView) {
        this.view = view
    }
}
