package r4

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull

/** Reads and writes the plain values of JSON objects. */
object JsonUtils {
    /** The number under [key]; 0 when missing or not a number. */
    fun getFloat(json: JsonObject, key: String): Float = (json[key] as? JsonPrimitive)?.floatOrNull ?: 0f

    /** The string under [key]; null when missing. */
    fun getString(json: JsonObject, key: String): String? = (json[key] as? JsonPrimitive)?.contentOrNull

    /**
     * Stored as a JSON number. getFloat reads it back, and it would also parse a number written as
     * a string.
     */
    fun putFloat(map: MutableMap<String, JsonElement>, key: String, value: Float) {
        map[key] = JsonPrimitive(value)
    }

    /**
     * A null value is stored as a JSON null rather than dropped, and getString reads it back as
     * null.
     */
    fun putString(map: MutableMap<String, JsonElement>, key: String, value: String?) {
        map[key] = JsonPrimitive(value)
    }
}
