package a5

/** Builds numbered animation names. */
object AnimPaths {
    /** [count] names "[prefix][start]", "[prefix][start + 1]", ...: ("sit/idle_", 5, 1) gives sit/idle_1..5. */
    fun createNames(prefix: String, count: Int, start: Int): Array<String> =
        Array(count) { prefix + (start + it) }

    /**
     * Same names as createNames; ("walk_", 2, 0) gives walk_0 and walk_1.
     */
    fun generate(prefix: String, count: Int, start: Int): Array<String> = createNames(prefix, count, start)
}
