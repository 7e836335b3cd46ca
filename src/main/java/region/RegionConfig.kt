package region

import yo.lib.mp.gl.landscape.core.LandscapeContext

/** The regions whose variants of some clips differ. */
object RegionConfig {
    enum class Region {
        RUSSIA,
        INTERNATIONAL,
    }
}

/** The region a landscape is shown in. */
class RegionInfo(private val region: RegionConfig.Region) {
    /**
     * The region is fixed when the info is created.
     */
    fun region(): RegionConfig.Region = region
}

/** The region of the landscape: the international one unless the host says otherwise. */
fun LandscapeContext.regionInfo(): RegionInfo = RegionInfo(RegionConfig.Region.INTERNATIONAL)
