/*
 * Builds the content of a temperature notification from a day forecast. The setters store the
 * forecast, unit and baseline. build then starts a fresh NotificationContent and fills in the
 * message, forecast icon, small icon, colour, title and time text. Each step does nothing while
 * the forecast is null, so the result stays empty.
 */
package app.notify

import android.graphics.Color
import i18n.Localization
import time.TimeUtil
import units.TemperatureFormat
import world.GameSpeed
import yo.app.R

class TemperatureNotification {
    private var temperature: DayForecast? = null
    private var baseline = 0.0f
    private var result = NotificationContent()
    /**
     * Appears in the title until setUnit is called.
     */
    private var unit = "?"
    private fun applyIcons() {
        temperature?.let { snapshot ->
            var iconResId = R.drawable.ic_tem_rise_notification
            var color = Color.parseColor("#8b9faf")
            // Only a strict drop selects the fall icon; equal temperatures keep the rise icon.
            if (snapshot.nextTemperature() < snapshot.currentTemperature()) {
                iconResId = R.drawable.ic_tem_fall_notification
            }
            // For example, current 2 and next -1 pick this colour, current 20 and next 26 pick the
            // next one, and current 5 and next 3 keep the default.
            if (snapshot.nextTemperature() < snapshot.currentTemperature() && snapshot.nextTemperature() < 0.0f) {
                color = Color.parseColor("#54a0c7")
            } else if ((snapshot.nextTemperature() > snapshot.currentTemperature() && snapshot.nextTemperature() >= 25.0f)
                || (GameSpeed.enabled && snapshot.nextTemperature() > snapshot.currentTemperature() && snapshot.nextTemperature() > 0.0f)
            ) {
                color = Color.parseColor("#e88f5f")
            }
            result.setSmallIcon(iconResId)
            result.setIconColor(color)
        }
    }

    private fun applyAboutText() {
        temperature?.let {
            result.setTitle(Localization.format("About {0}", TemperatureFormat.format(it.nextTemperature(), true, true)) + " " + unit)
        }
    }

    private fun applyTimeText() {
        temperature?.let {
            val value = TimeUtil.toLocalTime(it.time(), baseline)
            // A null formatted time returns from the whole method, leaving the time text unset.
            val timeText = TimeUtil.formatTime(value) ?: return
            result.setTimeText(timeText)
        }
    }

    private fun applyForecast() {
        temperature?.let {
            var message = Localization.translate("Warming expected tomorrow")
            var iconResId = R.drawable.ic_tem_rise
            // Equal temperatures still give the warming message.
            if (it.nextTemperature() < it.currentTemperature()) {
                message = Localization.translate("Cooling expected tomorrow")
                iconResId = R.drawable.ic_tem_fall
            }
            result.setMessage(message)
            result.setForecastIcon(iconResId)
        }
    }

    fun build(): NotificationContent {
        result = NotificationContent()
        applyForecast()
        applyIcons()
        applyAboutText()
        applyTimeText()
        return result
    }

    fun setUnit(unit: String) {
        this.unit = unit
    }

    fun setTemperature(temperature: DayForecast?) {
        this.temperature = temperature
    }

    fun setBaseline(baseline: Float) {
        this.baseline = baseline
    }
}
