package yo.lib.mp.model.landscape

/**
 * The description of a landscape; [id] names it. It also keeps the landscape's stored values by key
 * (flags such as "show_actor_trace", and timestamps in GMT ms).
 */
class LandscapeInfo(val id: String) {
    /**
     * Values of every type share one map, so a getter asking for a different type than the one
     * stored reads the key as unset.
     */
    private val values = HashMap<String, Any>()

    /** False when unset. */
    fun getBoolean(key: String): Boolean = values[key] as? Boolean ?: false

    /** Stores the current GMT time under [key]. */
    fun setGmtTimestamp(key: String) {
        values[key] = System.currentTimeMillis()
    }

    /** The stored time in ms; 0 when unset, so it reads as long ago. */
    fun getTimestamp(key: String): Long = values[key] as? Long ?: 0L

    /**
     * Removing the key makes getTimestamp read 0 again.
     */
    fun resetTimestamp(key: String) {
        values.remove(key)
    }

    /** A stored structured value (JSON) under [key]; null when unset. */
    fun getJson(key: String): Any? = values[key]

    /** Stores [value] under [key]; null removes it. */
    fun setAttribute(key: String, value: Any?) {
        if (value == null) values.remove(key) else values[key] = value
    }
}
