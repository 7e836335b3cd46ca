package alarm;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;

import alarmdata.AlarmInstance;

/**
 * Text of the alarm notifications: the alarm's weekday and time, in the device's 12 or 24 hour
 * format.
 */
public final class AlarmFormatter {
	private AlarmFormatter() {
	}

	public static String formatAlarmText(Context context, AlarmInstance instance) {
		Calendar time = instance.getAlarmTime();
		// EEE is the short weekday in the default locale; the time then follows in the device's 12
		// or 24 hour format.
		String day = DateFormat.format("EEE", time).toString();
		return day + " " + DateFormat.getTimeFormat(context).format(time.getTime());
	}
}
