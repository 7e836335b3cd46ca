package choice

/**
 * Picks one of its values at random, each with the chance of its weight over the sum of the
 * weights. The values are untyped: callers cast the pick.
 */
class WeightedChooser(private vararg val entries: Pair<Float, Any>) {
    fun pick(): Any {
        // r falls in [0, sum of weights). A weight of 0 is never picked unless it is the last
        // entry.
        var r = kotlin.random.Random.nextFloat() * entries.sumOf { it.first.toDouble() }.toFloat()
        for (entry in entries) {
            r -= entry.first
            if (r < 0f) return entry.second
        }
        // Reached when rounding leaves r at or above 0, or when all weights are 0. With no
        // entries, last() throws.
        return entries.last().second
    }
}
