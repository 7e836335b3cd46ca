/*
 * Checks the temperature notification's content (message, icons, colour, rounded title and time
 * text) for a rise, a fall and a fall below zero, and empty content when no forecast was set.
 */
package app.notify

import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.app.R

@RunWith(RobolectricTestRunner::class)
class TemperatureNotificationTest {
    /**
     * Each build uses a fresh notification with unit °C and baseline 3; 36000000 ms is ten hours
     * after the epoch, which the first test expects shown as 13:00.
     */
    private fun build(current: Float, next: Float, time: Long? = 36000000L): NotificationContent {
        val notification = TemperatureNotification()
        notification.setUnit("°C")
        notification.setBaseline(3f)
        notification.setTemperature(DayForecast(current, next, time))
        return notification.build()
    }

    @Test
    fun riseAboveTwentyFiveIsWarm() {
        val content = build(20f, 26.4f)
        assertEquals("Warming expected tomorrow", content.message)
        assertEquals(R.drawable.ic_tem_rise, content.forecastIcon)
        assertEquals(R.drawable.ic_tem_rise_notification, content.smallIcon)
        assertEquals(Color.parseColor("#e88f5f"), content.iconColor)
        // 26.4 is shown rounded to +26, signed, with the unit after a space.
        assertEquals("About +26 °C", content.title)
        assertEquals("13:00", content.timeText)
    }

    @Test
    fun fallKeepsGreyAndFallBelowZeroIsBlue() {
        val fall = build(10f, 4f)
        assertEquals("Cooling expected tomorrow", fall.message)
        assertEquals(R.drawable.ic_tem_fall, fall.forecastIcon)
        assertEquals(R.drawable.ic_tem_fall_notification, fall.smallIcon)
        assertEquals(Color.parseColor("#8b9faf"), fall.iconColor)

        // A fall ending below zero turns the colour blue, and a null time gives no time text.
        val frost = build(2f, -5f, null)
        assertEquals(Color.parseColor("#54a0c7"), frost.iconColor)
        assertEquals("About -5 °C", frost.title)
        assertNull(frost.timeText)
    }

    @Test
    fun noForecastGivesEmptyContent() {
        val content = TemperatureNotification().build()
        assertNull(content.message)
        assertNull(content.title)
        // With nothing set, the small icon is 0 rather than a drawable.
        assertEquals(0, content.smallIcon)
    }
}
