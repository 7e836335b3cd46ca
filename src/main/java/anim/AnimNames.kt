package anim

/**
 * Animation names shared by several scripts.
 */
object AnimNames {
    /** Grandma coming out of the house: plain, then carrying something in her hands. */
    val homeOut = arrayOf("home_out/home_out", "home_out/home_out_carry")

    /** Grandma going into the house. */
    val homeIn = arrayOf("home_in/home_in")

    /** [count] names [prefix] + n, n counting up from [first]: ("bench/idle_", 3, 1) gives bench/idle_1 to bench/idle_3. */
    fun sequence(prefix: String, count: Int, first: Int): Array<String> =
        Array(count) { prefix + (first + it) }

    /**
     * Same as sequence; a count of 0 gives an empty array, a negative count throws.
     */
    fun numbered(prefix: String, count: Int, first: Int): Array<String> = sequence(prefix, count, first)
}
