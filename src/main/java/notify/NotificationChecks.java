package notify;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/**
 * Whether the user lets the app's notifications show.
 */
public final class NotificationChecks {
	private NotificationChecks() {
	}

	public static boolean areNotificationsEnabled(Context context) {
		// Covers only the app-wide switch; a single channel can still be turned off.
		return NotificationManagerCompat.from(context).areNotificationsEnabled();
	}

	/**
	 * A channel is enabled when it exists and the user has not set its importance to none.
	 */
	public static boolean isChannelEnabled(Context context, String channelId) {
		// Channels exist only from API 26, so call this only on such systems.
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationChannel channel = manager.getNotificationChannel(channelId);
		// The app-wide switch is not checked here; pair this with areNotificationsEnabled.
		return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
	}
}
