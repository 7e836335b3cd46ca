package app.grandpa

import yo.lib.mp.gl.landscape.core.LandscapeContext

/**
 * The landscape around grandpa's actions, as they ask before they start: day or night ([isDay]),
 * rain or snow falling ([model].condition) and whether the weather suits sitting out ([isSuitable]).
 */
class GrandpaEnvironment(private val context: LandscapeContext) {
    /** The environment's model: itself. */
    val model: GrandpaEnvironment
        get() = this

    /** The precipitation condition: active while rain or snow falls. */
    val condition: Condition
        get() = Condition(context.weather.precipitation)

    class Condition(private val precipitation: LandscapeContext.Weather.Precipitation) {
        fun isActive(): Boolean = precipitation.isFalling()
    }

    /** Day from 6:00 to 21:00 local time (grandpa's state calls the rest night). */
    fun isDay(): Boolean {
        // Local ms are turned into an hour of the day. For example, 7:30 is 27,000,000 ms, which
        // gives hour 7 and counts as day.
        val hour = (context.moment.getLocalTime() / 3600000L % 24L).toInt()
        // 6 is included and 21 is not, so 21:00 already counts as night.
        return hour in 6 until 21
    }

    /** Nothing falls and no storm blows. */
    fun isSuitable(): Boolean = !condition.isActive() && !context.weather.sky.isStormy()
}
