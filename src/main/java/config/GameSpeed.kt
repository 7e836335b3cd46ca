package config

/**
 * Build flags: a debug build and a beta build. Both are off in a release build.
 */
object GameSpeed {
    @JvmField
    var debug = false

    @JvmField
    var beta = false
}
