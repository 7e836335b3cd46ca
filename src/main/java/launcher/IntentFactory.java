package launcher;

import android.content.Context;
import android.content.Intent;

/**
 * Intents that open the app.
 */
public final class IntentFactory {
	private IntentFactory() {
	}

	/**
	 * Opens the app's launcher activity.
	 */
	public static Intent createMainIntent(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Limits the launcher match to this app's own activity.
		intent.setPackage(context.getPackageName());
		// Needed when the context is not an activity, such as a service or a receiver.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
