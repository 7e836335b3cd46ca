package n3

/**
 * String tests in the form of the compiled string library's default-argument helpers: the
 * trailing mask and marker arguments stand for the defaults the caller left out.
 */
object q_2 {
    /** Whether [s] starts with [prefix]. */
    fun I(s: String, prefix: String, ignoreCase: Boolean, mask: Int = 0, marker: Any? = null): Boolean =
        s.startsWith(prefix, ignoreCase)

    /** Whether [s] contains [other]. */
    fun v(s: String, other: CharSequence, ignoreCase: Boolean, mask: Int = 0, marker: Any? = null): Boolean =
        s.contains(other, ignoreCase)

    /** The part of [s] after the last [delimiter]; [missing] (default: [s]) without one. */
    fun S0(s: String, delimiter: Char, missing: String?, mask: Int = 0, marker: Any? = null): String =
        s.substringAfterLast(delimiter, missing ?: s)
}
