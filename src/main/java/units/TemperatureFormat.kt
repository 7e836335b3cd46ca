package units

import java.util.Locale
import kotlin.math.roundToInt

/**
 * Text of a temperature value, in the unit it is given in.
 */
object TemperatureFormat {
    /**
     * [showSign] puts a plus before a value above zero; [round] gives whole degrees, else one
     * decimal place.
     */
    fun format(value: Float, showSign: Boolean, round: Boolean): String {
        // Locale.US keeps a dot as the decimal point whatever the device language.
        val text = if (round) value.roundToInt().toString() else String.format(Locale.US, "%.1f", value)
        // The sign is tested on the rounded text. So 0.04 shows "0.0" without a plus, and -0.04
        // shows "-0.0".
        return if (showSign && text.toFloat() > 0f) "+$text" else text
    }
}
