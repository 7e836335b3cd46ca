package app.grandpa

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import yo.lib.mp.gl.landscape.core.LandscapeContext

/** The landscape as grandpa's outdoor scenes read it before they start: sun, sky and weather. */
val GrandpaBaseAction.layer: SceneLayer
    get() = SceneLayer(landscapeView.model, arena.isAttached)

/**
 * What the landscape shown in [context] offers a scene: the sun's height, the clouds, the
 * temperature; [attached] tells whether the landscape's actors are set up.
 */
class SceneLayer(private val context: LandscapeContext, private val attached: Boolean) {
    // These are built once per layer.
    val sun = Sun(context)
    val sky = Sky(context.weather)
    val weather = Weather(context.weather)

    /** Ready for work out of doors: the landscape is set up and nothing is falling. */
    fun isReady(): Boolean = attached && !context.weather.precipitation.isFalling()

    /**
     * Swimming needs summer, the sun above the horizon, no rain or snow falling and, when the
     * temperature is known, at least 20 degrees.
     */
    fun isSwimmingAllowed(): Boolean {
        if (context.season.seasonId != "summer") return false
        // The sun exactly on the horizon (0°) counts as down.
        if (sun.getElevation() <= 0f) return false
        if (context.weather.precipitation.isFalling()) return false
        val temperature = weather.getTemperature()
        // An unknown temperature (NaN) does not block swimming.
        return temperature.isNaN() || temperature >= 20f
    }

    /** The sun over the place at the context's moment (local time). */
    class Sun(private val context: LandscapeContext) {
        /** The place's latitude in degrees north; the context does not give one. */
        var latitude = 50f

        /** The sun's height above the horizon in degrees, negative at night. */
        fun getElevation(): Float {
            // The moment is already local to the place, so it is read as UTC.
            val date = java.time.Instant.ofEpochMilli(context.moment.time).atOffset(java.time.ZoneOffset.UTC)
            val dayOfYear = date.dayOfYear
            val hours = date.hour + date.minute / 60.0 + date.second / 3600.0
            // This is the sun's declination in degrees. For example, day 172 gives about +23.4 and
            // day 355 about −23.4.
            val declination = -23.44 * cos(2 * PI / 365 * (dayOfYear + 10))
            // The hour angle is 15° per hour from noon, so 15:00 gives 45°.
            val hourAngle = 15.0 * (hours - 12.0)
            val lat = Math.toRadians(latitude.toDouble())
            val dec = Math.toRadians(declination)
            val sinElevation = sin(lat) * sin(dec) + cos(lat) * cos(dec) * cos(Math.toRadians(hourAngle))
            // The clamp keeps rounding from pushing asin outside [-1, 1], where it would return
            // NaN.
            return Math.toDegrees(asin(sinElevation.coerceIn(-1.0, 1.0))).toFloat()
        }
    }

    /** The clouds of the weather. */
    class Sky(private val weather: LandscapeContext.Weather) {
        /**
         * Only the clouds id "overcast" counts as overcast.
         */
        fun isOvercast(): Boolean = weather.sky.clouds.id == "overcast"
    }

    /** The weather's readings. */
    class Weather(private val weather: LandscapeContext.Weather) {
        /** Degrees Celsius; NaN when the weather gives none. */
        fun getTemperature(): Float = weather.temperature.value
    }
}
