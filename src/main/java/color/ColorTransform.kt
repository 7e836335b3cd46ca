package color

import math.Color2

/**
 * Colour transforms (8 floats: r, g, b, a multipliers, then r, g, b, a offsets) made and combined.
 */
object ColorTransform {
    /** A transform that keeps the colour and multiplies the alpha by [alpha]. */
    fun create(alpha: Float): FloatArray = fromAlpha(alpha)

    /**
     * Index 3 is the alpha multiplier; the other channels stay at identity.
     */
    fun fromAlpha(alpha: Float): FloatArray = createColorTransform().also { it[3] = alpha }

    /** [fromAlpha] under the name grandpa's skin setup uses (0 hides a slot). */
    fun of(alpha: Float): FloatArray = fromAlpha(alpha)

    /**
     * A new array, so later edits do not touch ct.
     */
    fun copy(ct: FloatArray): FloatArray = ct.copyOf()

    /** Copies [src] into [dst]. */
    fun copy(src: FloatArray, dst: FloatArray) {
        src.copyInto(dst)
    }

    /** [ct] with its multipliers multiplied by [color] (offsets kept); a new array. */
    fun tint(ct: FloatArray, color: Color2): FloatArray {
        // Works on a copy, so ct is unchanged.
        val out = ct.copyOf()
        out[0] *= color.r
        out[1] *= color.g
        out[2] *= color.b
        out[3] *= color.a
        return out
    }

    fun multiply(ct: FloatArray, color: Color2): FloatArray = tint(ct, color)

    /** A transform that multiplies by [color] (the shadow colour of a slot). */
    fun fromColor(color: Color2): FloatArray = tint(createColorTransform(), color)

    /**
     * Tints [ct] in place towards [color] (0xRRGGBB) by [amount] (1 multiplies fully by the colour,
     * 0 leaves it unchanged); alpha and offsets are kept.
     */
    fun tint(ct: FloatArray, color: Int, amount: Float) {
        for (i in 0..2) {
            // Shifts of 16, 8 and 0 pick red, green and blue.
            val c = ((color shr (16 - 8 * i)) and 0xFF) / 255f
            // For example, 0x808080 at amount 0.5 gives a factor of 0.751. An amount outside 0..1
            // is not clamped and extrapolates.
            ct[i] *= 1f + (c - 1f) * amount
        }
    }

    /** The transform [t] of the way from [a] to [b], element by element (0 gives [a], 1 [b]); a new array. */
    fun lerp(a: FloatArray, b: FloatArray, t: Float): FloatArray = FloatArray(a.size) { a[it] + (b[it] - a[it]) * t }

    /** A transform that multiplies the colour by [brightness] (1 keeps it, 0 or less gives black); alpha kept. */
    fun fromBrightness(brightness: Float): FloatArray {
        // Only negative values are clamped, so 2 doubles the colour.
        val k = brightness.coerceAtLeast(0f)
        return createColorTransform().also { it[0] = k; it[1] = k; it[2] = k }
    }
}
