package math

/**
 * A closed range from [min] to [max], both ends changeable.
 */
data class Range(var min: Float, var max: Float) {
    /**
     * Lets callers pass Ints; they become floats, exact up to 2^24.
     */
    constructor(min: Int, max: Int) : this(min.toFloat(), max.toFloat())
}
