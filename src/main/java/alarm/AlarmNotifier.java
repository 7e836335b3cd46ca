/*
 * Builds the alarm's ringing and missed notifications, the intents they open, and the system
 * alarm-clock entry for the next alarm. The notification id and the request codes of the
 * notification's pending intents come from the instance's hashCode, so buildNotification,
 * clearNotifications and showMissedNotification all address the same posted notification. Trigger
 * intents start a class that setAlarmReceiverClass stores once and every caller shares.
 * Notifications go to the "alarms" channel, which ensureChannel creates only when it is missing.
 */
package alarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.appdistribution.impl.b2_2;

import alarmdata.AlarmInstance;

import compat.PendingIntents;

import core.AppHost;

import i18n.I18n;

import launcher.IntentFactory;

import notify.NotificationChecks;

import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmStateManager;
import yo.app.R;

public abstract class AlarmNotifier {
	/**
	 * Null until setAlarmReceiverClass is called, so createTriggerIntent and buildNotification
	 * need it set first.
	 */
	private static Class alarmReceiverClass;

	public static void scheduleAlarm(Context context, AlarmInstance nextInstance) {
		scheduleAlarmClock(context, nextInstance);
	}

	/**
	 * Returns the notification without posting it; whoever posts it must use instance.hashCode()
	 * as the id so clearNotifications can cancel it later.
	 */
	public static Notification buildNotification(Context context, AlarmInstance instance) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "alarms");

		int notificationId = instance.hashCode();
		builder.setContentTitle("Weatherpane - " + I18n.translate("Alarm Clock"));

		// A non-empty label replaces the default title, e.g. label "Work" gives the title "Work";
		// a null or empty label keeps the default.
		if (!TextUtils.isEmpty(instance.label)) {
			builder.setContentTitle(instance.label);
		}

		builder.setContentText(AlarmFormatter.formatAlarmText(context, instance));

		// Priority and category take effect on versions that read them from the notification; from
		// API 26 the channel's high importance governs instead.
		builder.setPriority(NotificationCompat.PRIORITY_MAX);
		builder.setCategory(NotificationCompat.CATEGORY_ALARM);

		// Set the small alarm icon.
		builder.setSmallIcon(R.drawable.ic_alarm_small);


		// Setup up snooze intent.
		Intent snoozeIntent = AlarmStateManager.createStateChangeIntent(context, "SNOOZE_NOTIFICATION", instance, 4);
		PendingIntent snoozePendingIntent = PendingIntents.getService(context, notificationId, snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.addAction(0, I18n.translate("Snooze"), snoozePendingIntent);
		// Setup up dismiss intent.
		Intent dismissIntent = AlarmStateManager.createStateChangeIntent(context, "DISMISS_NOTIFICATION", instance, 7);
		PendingIntent dismissPendingIntent = PendingIntents.getService(context, notificationId, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.addAction(0, I18n.translate("Dismiss"), dismissPendingIntent);

		// Setup an intent to show a full screen view of the alarm.
		Intent triggerIntent = createTriggerIntent(context, instance);
		PendingIntent fullScreenIntent = PendingIntents.getActivity(context, notificationId, triggerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The full-screen intent depends on the service flag, but the same pending intent is
		// always the content intent, so tapping opens the alarm screen either way.
		if (AlarmService.useFullScreenIntent) {
			builder.setFullScreenIntent(fullScreenIntent, true);
		}
		builder.setContentIntent(fullScreenIntent);
		return builder.build();
	}

	public static Intent createTriggerIntent(Context context, AlarmInstance instance) {
		Intent intent = new Intent(context, getAlarmReceiverClass());
		intent.setAction("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED");
		// NEW_TASK is needed because launchAlarmActivity starts this from a plain Context, and
		// CLEAR_TASK drops whatever the activity's task held before.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("_id", instance.id);


		return intent;
	}

	/**
	 * Opens the main screen aimed at the alarm: fillIn copies only the action and data of the
	 * alarm intent onto the main intent, which is keyed by alarmId rather than the instance id.
	 */
	public static Intent createViewIntent(Context context, AlarmInstance instance) {
		Intent result = IntentFactory.createMainIntent(context);
		Intent instanceIntent = AlarmInstance.createIntent("com.trigg.alarmclock.ACTION_VIEW_ALARM", instance.alarmId);
		result.fillIn(instanceIntent, Intent.FILL_IN_ACTION | Intent.FILL_IN_DATA);
		return result;
	}

	public static void clearNotifications(Context context, AlarmInstance instance) {
		AlarmLog.log("Clearing notifications for alarm instance: " + instance.id);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Must use the same hashCode id as buildNotification and showMissedNotification, or the
		// cancel misses the posted notification.
		notificationManager.cancel(instance.hashCode());
	}

	/**
	 * Uses notification channels, so it needs API 26 or later; showMissedNotification checks the
	 * version before calling it.
	 */
	public static void ensureChannel(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationChannel channel = manager.getNotificationChannel("alarms");
		if (channel != null) return;
		b2_2.a();
		channel = new NotificationChannel("alarms", I18n.translate("Alarm Clock"), NotificationManager.IMPORTANCE_HIGH);
		channel.setSound(null, null);
		manager.createNotificationChannel(channel);
	}

	public static Class getAlarmReceiverClass() {
		return alarmReceiverClass;
	}

	/**
	 * Before Android 10 this returns true with no check; from then on both the app-wide switch and
	 * the "alarms" channel must be enabled.
	 */
	public static boolean canNotify(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			return true;
		}
		boolean appNotifications = NotificationChecks.areNotificationsEnabled(context);
		boolean channelNotifications = NotificationChecks.isChannelEnabled(context, "alarms");
		return appNotifications && channelNotifications;
	}

	/**
	 * A null alarm cancels any alarm-clock entry set earlier; a non-null one sets or replaces it.
	 * The fixed request code 0 and indicator intent let both paths reach the same pending intent.
	 */
	public static void scheduleAlarmClock(Context context, AlarmInstance alarm) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// Without an alarm only an existing intent is looked up, so that it can be cancelled.
		int flags = alarm == null ? PendingIntent.FLAG_NO_CREATE : 0;
		Intent intent = AlarmStateManager.createIndicatorIntent(context);
		// With FLAG_NO_CREATE the lookup can return null when nothing was scheduled, which the
		// else-branch checks before cancelling.
		PendingIntent alarmClockIntent = PendingIntents.getBroadcast(context, 0, intent, flags);

		if (alarm != null) {
			// Sets the alarm clock showed to the user for this alarm.
			long alarmTime = alarm.getAlarmTime().getTimeInMillis();

			PendingIntent viewPendingIntent = PendingIntents.getActivity(context, alarm.hashCode(), createViewIntent(context, alarm), PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(alarmTime, viewPendingIntent);
			alarmManager.setAlarmClock(alarmClockInfo, alarmClockIntent);
		}
		else if (alarmClockIntent != null) {
			alarmManager.cancel(alarmClockIntent);
		}
	}

	public static void setAlarmReceiverClass(Class alarmReceiverClass) {
		AlarmNotifier.alarmReceiverClass = alarmReceiverClass;
	}

	/**
	 * Closes open system dialogs such as the notification shade, then starts the alarm screen only
	 * when it is not already shown, so a visible screen is not restarted with a cleared task.
	 */
	public static void launchAlarmActivity(Context context, AlarmInstance instance) {
		AlarmLog.log("showAlarmNotification instance: " + instance.id);
		context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		AlarmLog.log("showAlarmNotification: starting activity ...");
		boolean isRunning = AppHost.instance.getAlarmScreenState().isShown;
		if (!isRunning) {
			context.startActivity(createTriggerIntent(context, instance));
		}
	}
	public static void showMissedNotification(Context context, AlarmInstance instance) {
		AlarmLog.log("Displaying missed notification for alarm instance: " + instance.id);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ensureChannel(context);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "alarms");

		builder.setContentTitle("Weatherpane - " + I18n.translate("Missed alarm"));
		builder.setContentText(AlarmFormatter.formatAlarmText(context, instance));
		builder.setPriority(NotificationCompat.PRIORITY_MAX);
		builder.setCategory(NotificationCompat.CATEGORY_ALARM);

		builder.setSmallIcon(R.drawable.ic_alarm_small);

		Intent viewAlarmIntent = createViewIntent(context, instance);
		PendingIntent pendingViewIntent = PendingIntents.getActivity(context, instance.hashCode(), viewAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingViewIntent);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling first drops the ringing notification and its actions, so the missed one is
		// posted afresh under the same id.
		notificationManager.cancel(instance.hashCode());
		notificationManager.notify(instance.hashCode(), builder.build());
	}

	public static void showSnoozedNotification(Context context, AlarmInstance instance) {
		AlarmLog.log("Displaying snoozed notification for alarm instance: " + instance.id);
	}

}
