package time

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Times in milliseconds since the epoch, and their local form: a time shifted by the place's
 * offset from GMT, in hours.
 */
object TimeUtil {
    private const val HOUR_MS = 3600000L

    /**
     * A null time stays null. Example: an offset of 3.5 adds 12,600,000 ms. Fractions of a ms are
     * dropped.
     */
    fun toLocalTime(gmt: Long?, offsetHours: Float): Long? = gmt?.let { it + (offsetHours * HOUR_MS).toLong() }

    /** The current GMT time in ms. */
    fun now(): Long = System.currentTimeMillis()

    /** The month (1 to 12) of a local time. */
    fun getMonth(localTime: Long): Int {
        // The offset is already in the value, so reading it in GMT avoids applying the device's
        // zone on top.
        val calendar = java.util.Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US)
        calendar.timeInMillis = localTime
        return calendar.get(java.util.Calendar.MONTH) + 1
    }

    /**
     * The local time as hours and minutes; null when there is no time.
     */
    fun formatTime(localTime: Long?): String? {
        localTime ?: return null
        // A new format on each call, since SimpleDateFormat is not safe to share between threads.
        val format = SimpleDateFormat("HH:mm", Locale.US)
        format.timeZone = TimeZone.getTimeZone("GMT")
        return format.format(localTime)
    }
}
