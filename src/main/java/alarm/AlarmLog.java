package alarm;

import android.util.Log;

/**
 * Log of the alarm clock, under one tag.
 */
public final class AlarmLog {
	private static final String TAG = "AlarmClock";

	private AlarmLog() {
	}

	public static void log(String message) {
		// Info level under the one tag, so filtering on AlarmClock shows every line.
		Log.i(TAG, message);
	}
}
