package yo.alarm.lib;

/**
 * Settings of the service that rings the alarms.
 */
public final class AlarmService {
	/**
	 * Whether the ringing notification opens the alarm screen over the lock screen.
	 */
	public static boolean useFullScreenIntent = true;

	/**
	 * No instances: the class only holds the static setting.
	 */
	private AlarmService() {
	}
}
