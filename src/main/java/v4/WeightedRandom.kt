package v4

import kotlin.random.Random

/** Picks one of the [choices] at random, each with a chance in proportion to its weight. */
class WeightedRandom<T>(private val choices: Array<out Pair<Float, T>>) {

    fun pick(): T {
        // Weights are summed on each pick, so r falls in [0, total). They must be non-negative for
        // the subtraction walk to hold.
        var r = Random.nextFloat() * choices.sumOf { it.first.toDouble() }.toFloat()
        for (choice in choices) {
            r -= choice.first
            if (r < 0f) {
                return choice.second
            }
        }
        // This covers rounding left over after the last weight. An empty array throws
        // NoSuchElementException here.
        return choices.last().second
    }

    fun next(): T = pick()
}
