package yo.lib.mp.gl.landscape.core

import rs.core.event.DeltaEvent
import rs.core.event.Signal

/**
 * The state a landscape is shown in, telling [onChange] (a LandscapeContextDelta) of its changes.
 * Lighting is not modelled: colour transforms pass through unchanged.
 */
class LandscapeContext {
    /**
     * onEvent and stateEvents lead to this same signal.
     */
    val onChange = Signal<DeltaEvent>()

    /** 4 gives actors their long idle delay. */
    var mode = 0

    /** Applies the lighting of [kind] ("ground" or "light") at [distance] meters to [ct]. */
    fun computeColorTransform(ct: FloatArray, distance: Float, kind: String = "ground") {
    }

    /** The state events are the context's changes. */
    fun stateEvents(): LandscapeContext = this

    val onEvent: Signal<DeltaEvent>
        get() = onChange

    /**
     * Renamed getter so the explicit getSeason below keeps the plain JVM name.
     */
    @get:JvmName("seasonValue")
    val season = Season()

    fun getSeason(): Season = season

    /** How the landscape looks: the context's season among it. */
    val appearance: LandscapeContext
        get() = this

    val seasonModel: Season
        get() = season

    fun seasonInfo(): Season = season

    fun getSeasonState(): Season = season

    val geoLocation = GeoLocation()

    fun world(): GeoLocation = geoLocation

    val weather = Weather()

    /** The wind along the ground in m/s, negative blowing to the left. */
    var wind: Float
        get() = weather.wind.speed
        set(value) {
            // Writes through to weather.wind, so both names hold one value.
            weather.wind.speed = value
        }

    /**
     * The sign is dropped: -3 and 3 both give 3.
     */
    fun getWindSpeed(): Float = kotlin.math.abs(wind)

    val moment = Moment()

    /** How the sky lights the landscape: [Sky.brightness], 1 in full light. */
    val sky = Sky()

    /** The colour (0xRRGGBB) the landscape is tinted with; white leaves it as it is. */
    val tint = rs.core.event.ObservableValue(0xFFFFFF)

    class Sky {
        // 1.0 is full light; the ambient colour scales each channel by it.
        val brightness = rs.core.event.ObservableValue(1.0)
    }

    /** The season shown: "spring", "summer", "autumn" or "winter". */
    class Season {
        @get:JvmName("seasonIdValue")
        var seasonId = "summer"

        fun getSeasonId(): String = seasonId

        /**
         * Only the exact id "winter" counts.
         */
        val isWinter: Boolean
            get() = seasonId == "winter"

        fun currentSeason(): String = seasonId

        fun getValue(): String = seasonId

        fun seasonId(): String = seasonId
    }

    /** Where the place is: its side of the world. */
    class GeoLocation {
        var side = Side.EAST

        fun side(): Side = side

        enum class Side {
            EAST,
            WEST
        }
    }

    /** The weather at the place. */
    class Weather {
        val temperature = Reading()
        val wind = Wind()
        val sky = Sky()

        /** The weather now: this. */
        val current: Weather
            get() = this

        val precipitation: Precipitation
            get() = sky.precipitation

        /** Told of weather changes (the value is ignored). */
        val onChange = Signal<Any?>()

        /** A measured value in degrees Celsius, when one is provided. */
        class Reading {
            // NaN marks a missing reading, so 0 stays a real one.
            var value = Float.NaN

            fun isProvided(): Boolean = !value.isNaN()
        }

        /**
         * getDirection counts calm (0) as blowing right.
         */
        class Wind {
            /** m/s along the ground, negative blowing to the left. */
            var speed = 0f

            /** Where the wind blows to: 1 left, 2 right. */
            fun getDirection(): Int = if (speed < 0f) 1 else 2

            /** The temperature the wind makes it feel like. */
            val chill = Reading()
        }

        class Sky {
            val clouds = Clouds()
            val precipitation = Precipitation()
            var stormy = false

            fun isStormy(): Boolean = stormy
        }

        /** [id]: "clear", "fair", "partlyCloudy", "mostlyCloudy" or "overcast". */
        class Clouds {
            var id = "clear"
        }

        class Precipitation {
            var falling = false

            fun isFalling(): Boolean = falling

            /** "rain" or "snow": what falls. */
            var kind = "rain"

            /**
             * False whenever nothing falls, even with kind left at "rain".
             */
            fun isRain(): Boolean = falling && kind == "rain"
        }
    }

    /** The moment shown: a time in ms, local to the place. */
    class Moment {
        /**
         * Starts at construction time; the JVM names leave getTime free for the method below.
         */
        @get:JvmName("timeValue") @set:JvmName("assignTime")
        var time = System.currentTimeMillis()

        /**
         * Returned as it is: time already holds local ms.
         */
        fun getLocalTime(): Long = time

        fun getTime(): Long = time
    }

    /** The landscape's effects (leaf fall). */
    val effects = Effects()

    class Effects {
        val leafFall = LeafFall()
    }

    /** Falling leaves: on or off, how many ([density]), how far away ([distance], meters) and how opaque. */
    class LeafFall {
        var enabled = false
            private set
        var density = 0f
            private set
        var distance = 0f
            private set
        var alpha = 1f
            private set

        /**
         * The four setters are renamed because the private property setters take the set names.
         */
        @JvmName("enable")
        fun setEnabled(value: Boolean) {
            enabled = value
        }

        @JvmName("density")
        fun setDensity(value: Float) {
            density = value
        }

        @JvmName("distance")
        fun setDistance(value: Float) {
            distance = value
        }

        @JvmName("alpha")
        fun setAlpha(value: Float) {
            alpha = value
        }
    }

    /** The context's state and its climate (the season), as the fishing sleep scene reads them. */
    val state: LandscapeContext
        get() = this

    val climate: Season
        get() = season

    /** The landscape's light: the sky's ambient light, and the lighting of colour transforms. */
    fun getLight(): Light = Light(this)

    /**
     * getLight makes a new Light on each call, reading the context live.
     */
    class Light(private val context: LandscapeContext) {
        /** The ambient light: the tint colour at the sky's brightness. */
        val ambient = Ambient()

        inner class Ambient {
            fun getColor(): math.Color2 {
                val rgb = context.tint.value
                val k = context.sky.brightness.value.toFloat()
                // Each 0xRRGGBB channel is scaled by the brightness: 0xFF8000 at 0.5 gives 0.5,
                // about 0.25 and 0; alpha is always 1.
                return math.Color2((rgb shr 16 and 255) / 255f * k, (rgb shr 8 and 255) / 255f * k, (rgb and 255) / 255f * k, 1f)
            }
        }

        /** Lights [ct] for something [distance] meters away; [kind] is "ground" or "light". */
        fun applyLight(ct: FloatArray, distance: Float, kind: String) {
            // computeColorTransform leaves ct unchanged.
            context.computeColorTransform(ct, distance, kind)
        }
    }
}
