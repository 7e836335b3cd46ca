package camera

import yo.lib.mp.gl.landscape.core.LandscapeContext

/** Reads where and when a landscape is: its weather. */
class Navigator(private val context: LandscapeContext) {
    /**
     * Read from the context on every call; nothing is cached.
     */
    fun getWeather(): LandscapeContext.Weather = context.weather
}
