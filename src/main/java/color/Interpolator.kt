package color

import kotlin.math.PI
import kotlin.math.sin

/** Values that change over time, for colour effects. */
object Interpolator {
    /**
     * A pulse at [time] seconds: [rate] beats a minute, dipping from 1 by up to [depth]
     * (1 - depth at the bottom of each beat).
     */
    fun oscillate(time: Float, rate: Float, depth: Float): Float =
        1f - depth * (0.5f + 0.5f * sin(2f * PI.toFloat() * time * rate / 60f))

    /**
     * The same as oscillate. For example, rate 60 is one beat a second, and time 0.25 with depth
     * 0.4 gives 0.6.
     */
    fun wave(time: Float, rate: Float, depth: Float): Float = oscillate(time, rate, depth)

    /** The luminance (Rec. 709 weights) of [color], 0 black to 1 white. */
    fun getLuminance(color: math.Color2): Float = 0.2126f * color.r + 0.7152f * color.g + 0.0722f * color.b
}
