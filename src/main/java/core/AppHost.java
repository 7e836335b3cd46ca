package core;

/**
 * The running app's shared state.
 */
public final class AppHost {
	/**
	 * Created once when the class loads.
	 */
	public static final AppHost instance = new AppHost();

	private final AlarmScreenState alarmScreenState = new AlarmScreenState();

	public AlarmScreenState getAlarmScreenState() {
		return alarmScreenState;
	}

	/**
	 * Kept by the alarm screen: whether it is shown now.
	 */
	public static final class AlarmScreenState {
		/**
		 * A plain public field, written by the alarm screen and read by others.
		 */
		public boolean isShown;
	}
}
