package yo.lib.mp.gl.landscape.core

import rs.core.event.DeltaEvent
import rs.core.event.Signal

/**
 * The state a landscape is shown in, telling [onChange] (a LandscapeContextDelta) of its changes.
 * Lighting is not modelled: colour transforms pass through unchanged.
 */
class LandscapeContext {
    val onChange = Signal<DeltaEvent>()

    /** 4 gives actors their long idle delay. */
    var mode = 0

    /** Applies the lighting of [kind] ("ground" or "light") at [distance] meters to [ct]. */
    fun computeColorTransform(ct: FloatArray, distance: Float, kind: String = "ground") {
    }
}
