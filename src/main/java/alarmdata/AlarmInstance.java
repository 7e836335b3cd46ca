package alarmdata;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;

import java.util.Calendar;

/**
 * One occurrence of an alarm: its own id, the id of the alarm it belongs to, the alarm's label
 * and the time it rings. Instances with the same id are the same occurrence, so they share the
 * notification and the pending intents keyed by hashCode.
 */
public final class AlarmInstance {
	public static final Uri CONTENT_URI = Uri.parse("content://yo.app.alarms/alarms");

	public long id;
	public long alarmId;
	public String label;
	private final Calendar alarmTime;

	public AlarmInstance(long id, long alarmId, String label, Calendar alarmTime) {
		this.id = id;
		this.alarmId = alarmId;
		this.label = label;
		this.alarmTime = alarmTime;
	}

	public Calendar getAlarmTime() {
		return alarmTime;
	}

	/**
	 * An intent with the given action whose data is the URI of the alarm.
	 */
	public static Intent createIntent(String action, long alarmId) {
		// Keyed by alarmId, not the instance id: every occurrence of alarm 7 gets CONTENT_URI with
		// /7 appended.
		return new Intent(action, ContentUris.withAppendedId(CONTENT_URI, alarmId));
	}

	@Override
	public boolean equals(Object other) {
		// Only id counts: instances with different label, alarm or time are still equal, matching
		// hashCode.
		return other instanceof AlarmInstance && ((AlarmInstance) other).id == id;
	}

	@Override
	public int hashCode() {
		// Long.hashCode folds the 64 bits to 32, so different ids can share a hash.
		return Long.hashCode(id);
	}
}
