package yo.core.options

/**
 * Location settings: the id of the chosen location provider, null for the default one.
 */
class LocationOptions {
    var provider: String? = null

    companion object {
        @JvmField
        val instance = LocationOptions()
    }
}
