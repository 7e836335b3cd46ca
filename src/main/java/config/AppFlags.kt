package config

/**
 * App-wide switches set at run time.
 */
object AppFlags {
    /** Set while a fixed village shot is staged for a screenshot. */
    @JvmField
    var screenshotMode = false
}
