package l6

/**
 * Line geometry on the walk plane (x, z).
 */
object LineMath {
    /**
     * Where two lines over the same depths cross: one runs from [x1] at [z1] to [x2] at [z2], the
     * other from [ox1] at [z1] to [ox2] at [z2]. Returns (x, z), or null when they are parallel.
     */
    fun intersect(z1: Float, x1: Float, x2: Float, z2: Float, ox1: Float, ox2: Float): Pair<Float, Float>? {
        val slopeDiff = (x2 - x1) - (ox2 - ox1)
        if (Math.abs(slopeDiff) < 1e-6f) {
            return null
        }
        // t is the fraction of the depth span. For x 0→10 against ox 10→0, slopeDiff is 20, t is
        // 0.5 and x is 5.
        val t = (ox1 - x1) / slopeDiff
        return Pair(x1 + (x2 - x1) * t, z1 + (z2 - z1) * t)
    }
}
