package report

import rs.core.log

/**
 * Context for the next error report: keys set before an error is raised, logged as they are set.
 */
object ErrorReporter {
    private val keys = LinkedHashMap<String, String?>()

    fun setKey(key: String, value: String?) {
        // Setting a key again replaces its value but keeps its first position. Null values are
        // kept.
        keys[key] = value
        log("error context: $key=$value")
    }
}
