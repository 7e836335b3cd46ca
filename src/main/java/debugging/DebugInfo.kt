package debugging

/**
 * Values recorded for a crash report, by key; a later value replaces an earlier one.
 */
object DebugInfo {
    /**
     * A LinkedHashMap keeps keys in first-set order, and replacing a value keeps its place.
     */
    val values = LinkedHashMap<String, Any?>()

    fun setBoolean(key: String, value: Boolean) {
        values[key] = value
    }

    fun setString(key: String, value: String?) {
        values[key] = value
    }

    fun setInt(key: String, value: Int) {
        values[key] = value
    }
}
