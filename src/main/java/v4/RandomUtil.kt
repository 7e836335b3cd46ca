package v4

import kotlin.random.Random

/** Random picks. */
object RandomUtil {
    /** A float from [min] (inclusive) to [max] (exclusive). */
    fun range(min: Float, max: Float): Float = min + Random.nextFloat() * (max - min)

    /** A long from [min] to [max], both inclusive. */
    fun range(min: Long, max: Long): Long = Random.nextLong(min, max + 1)

    /** A long from [min] to [max], both inclusive. */
    fun randomLong(min: Long, max: Long): Long = range(min, max)
    /** One element of [items], each equally likely. */
    fun <T> pick(items: Array<T>): T = items[Random.nextInt(items.size)]

    fun <T> randomElement(items: Array<T>): T = pick(items)

    /**
     * An empty list throws, because Random.nextInt(0) rejects a bound of 0.
     */
    fun <T> randomItem(items: List<T>): T = items[Random.nextInt(items.size)]

    /** A float in [range], from its min to its max. */
    fun randomIn(span: math.Range): Float = range(span.min, span.max)

    /** Runs one of the [choices], picked with a chance in proportion to its weight. */
    fun runWeighted(choices: Array<out Pair<Float, () -> Unit>>) {
        // The total weight is summed on every call, so r falls in [0, total). For example, weights
        // 1 and 3 give r in [0, 4), and the second choice runs for r from 1 on.
        var r = Random.nextFloat() * choices.sumOf { it.first.toDouble() }.toFloat()
        for (choice in choices) {
            r -= choice.first
            if (r < 0f) {
                choice.second()
                return
            }
        }
        // Float rounding can leave r at or just above 0 after the last weight, so the last choice
        // runs. An empty array runs nothing.
        choices.lastOrNull()?.second?.invoke()
    }

    /**
     * The vararg and array overloads both compile to a Pair[] parameter, so one of them needs its
     * own JVM name.
     */
    @JvmName("runWeightedOf")
    fun runWeighted(vararg choices: Pair<Float, () -> Unit>) {
        runWeighted(choices)
    }
    fun randomFloat(min: Float, max: Float): Float = range(min, max)
}
