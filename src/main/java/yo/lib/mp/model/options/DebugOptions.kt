package yo.lib.mp.model.options

/**
 * Options of the debug screen: which debug panels show, and the debug overrides of the app's
 * behaviour.
 */
object DebugOptions {
    var isPanelVisible = false
    var isLandscapesLockingDisabled = false
    var isVisibilityVisible = false
    var isSplashAdsDisabled = false
    var isNanoMonitorVisible = false

    /** Hours of the day chart that fill the screen width. */
    var minHoursToFillScreen = 12

    @JvmField
    val parallax = ParallaxOptions()

    class ParallaxOptions {
        var isPanelVisible = false
    }
}
