package app.notify

/**
 * Temperature now and the forecast for tomorrow, and the time of the forecast (ms, GMT; null when
 * unknown).
 */
class DayForecast(private val current: Float, private val next: Float, private val time: Long?) {
    fun currentTemperature(): Float = current

    fun nextTemperature(): Float = next

    /**
     * Null means the forecast time is unknown.
     */
    fun time(): Long? = time
}
