package math

import kotlin.math.PI
import kotlin.math.sin

/** Small numeric helpers. */
object MathUtil {
    /**
     * NaN fails both tests and comes back unchanged.
     */
    fun clamp(value: Float, min: Float, max: Float): Float = if (value < min) min else if (value > max) max else value

    /** Where [value] lies from [min] (0) to [max] (1), not clamped. */
    fun normalize(value: Float, min: Float, max: Float): Float = (value - min) / (max - min)

    /** [a] at t = 0, [b] at t = 1. */
    fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    /** Where [value] lies from [from] (0) to [to] (1), clamped to 0..1. */
    fun progress(value: Float, from: Float, to: Float): Float = clamp((value - from) / (to - from), 0f, 1f)

    /** 0 before [start], rising linearly to 1 at [end], 1 after. */
    fun ramp(start: Float, end: Float, value: Float): Float = progress(value, start, end)

    /** A hump over [start]..[end]: 0 at both ends and outside, 1 in the middle (half a sine). */
    fun envelope(start: Float, end: Float, value: Float): Float {
        // The ends are excluded so the hump is 0 there. When end is at or below start, the result
        // is always 0.
        if (value <= start || value >= end) return 0f
        // For example, start 0, end 2 and value 0.5 give sin(π/4), about 0.71.
        return sin(PI.toFloat() * (value - start) / (end - start))
    }

    /** [a] weighted by [t] against [b]: [b] at t = 0, [a] at t = 1 (an easing step keeps t of the old value). */
    fun interpolate(a: Float, b: Float, t: Float): Float = b + (a - b) * t

    /** The area under the straight line from [from] to [to] (x, y), over x from from.x to to.x. */
    fun integrate(from: geom.Point, to: geom.Point): Float =
        (to.coords[0] - from.coords[0]) * (from.coords[1] + to.coords[1]) * 0.5f

    /** [progress] under the name grandpa's speed ramps use: where [value] lies from [from] to [to], clamped. */
    fun remap(value: Float, from: Float, to: Float): Float = progress(value, from, to)

    /** [progress] eased at both ends (smoothstep), as grandma's speed ramps use it. */
    fun smoothStep(value: Float, from: Float, to: Float): Float {
        // The slope is 0 at both ends. For example, t 0.25 gives 0.0625 × 2.5 = 0.156.
        val t = progress(value, from, to)
        return t * t * (3f - 2f * t)
    }

    /** The distance covered along a speed ramp from [from] to [to] (time, speed): [integrate], as grandpa's walk end reads it. */
    fun length(from: geom.Point, to: geom.Point): Float = integrate(from, to)

    /** The same distance, as grandma's walk end reads it. */
    fun slopeBetween(from: geom.Point, to: geom.Point): Float = integrate(from, to)
}
