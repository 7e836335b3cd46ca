package yo.alarm.lib;

import android.content.Context;
import android.content.Intent;

import alarmdata.AlarmInstance;

/**
 * Intents that change the state of an alarm instance, and the indicator broadcast that the system
 * sends at the time of the next alarm.
 */
public final class AlarmStateManager {
	public static final String ACTION_CHANGE_STATE = "yo.alarm.lib.CHANGE_STATE";
	public static final String ACTION_INDICATOR = "yo.alarm.lib.INDICATOR";
	/**
	 * Senders and receivers must use the same keys.
	 */
	public static final String EXTRA_ID = "_id";
	public static final String EXTRA_STATE = "intent.extra.alarm.state";

	private AlarmStateManager() {
	}

	/**
	 * A service intent that moves the instance to the given state. The tag is part of the action,
	 * so the intents of different changes are told apart.
	 */
	public static Intent createStateChangeIntent(Context context, String tag, AlarmInstance instance, int state) {
		// Intent matching ignores extras, so the tag in the action keeps the pending intents of
		// different changes apart.
		Intent intent = new Intent(ACTION_CHANGE_STATE + "." + tag);
		// Limited to this app's package, so only its own components receive it.
		intent.setPackage(context.getPackageName());
		intent.putExtra(EXTRA_ID, instance.id);
		intent.putExtra(EXTRA_STATE, state);
		return intent;
	}

	public static Intent createIndicatorIntent(Context context) {
		// Fixed action and no extras: every indicator intent compares equal.
		Intent intent = new Intent(ACTION_INDICATOR);
		intent.setPackage(context.getPackageName());
		return intent;
	}
}
