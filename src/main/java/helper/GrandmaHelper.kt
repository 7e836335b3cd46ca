package helper

import landscape.LandscapeView

/**
 * Tells whether it is grandma's sleeping time at the place (22:00 to 6:00 local time); her moods
 * wait for the morning unless their condition ignores it.
 */
class GrandmaHelper(private val view: LandscapeView) {
    fun isActive(): Boolean {
        // Milliseconds become the hour of the day; 23:30 local gives 23.
        val hour = (view.context.moment.getLocalTime() / 3600000L % 24L).toInt()
        // The range wraps past midnight, hence the or.
        return hour >= 22 || hour < 6
    }
}
