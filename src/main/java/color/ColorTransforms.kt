package color

// Colour transforms are 8 floats: r, g, b, a multipliers, then r, g, b, a offsets.

/** The identity transform. */
fun createColorTransform(): FloatArray = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

/** Makes [ct] tint by the colour [rgb] (0xRRGGBB): multipliers from the colour, no offsets. */
fun setColorTransformTint(ct: FloatArray, rgb: Int) {
    ct[0] = (rgb shr 16 and 255) / 255f
    ct[1] = (rgb shr 8 and 255) / 255f
    ct[2] = (rgb and 255) / 255f
    ct[3] = 1f
    // Overwrites all eight values: the alpha multiplier becomes 1 and the offsets 0.
    ct.fill(0f, 4, 8)
}

/** Writes to [out] the transform that applies [a], then [b]; [out] may be [a] or [b]. */
fun multiplyColorTransforms(a: FloatArray, b: FloatArray, out: FloatArray) {
    for (i in 0 until 4) {
        // The offset is computed before out[i] is written, because out may alias b and b[i] is
        // still needed. Per channel, x*a+ao, then *b+bo.
        val offset = a[i + 4] * b[i] + b[i + 4]
        out[i] = a[i] * b[i]
        out[i + 4] = offset
    }
}
