package head

/**
 * The head poses a human turns between on the head track: [names] 1 looks forward, 0 to one
 * side, 2 to the other side and 3 further that way, reached through 2.
 */
object HeadNames {
    /**
     * Callers index this array, so the order is part of its meaning: index 1 is forward.
     */
    val names = arrayOf("head/left", "head/forward", "head/right", "head/right_back")
}
