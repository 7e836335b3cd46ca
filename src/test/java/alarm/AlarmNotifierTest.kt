/*
 * Checks the alarm notifier under Robolectric: building the alarm notification with its actions
 * and intents, setting and cancelling the system alarm clock, posting and clearing the
 * missed-alarm notification, the notification check, and launching the alarm screen. Each alarm
 * comes from one fixed instance, and static switches a test flips are put back after it.
 */
package alarm

import alarmdata.AlarmInstance
import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import core.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yo.alarm.lib.AlarmService
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class AlarmNotifierTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val notifications = context.getSystemService(NotificationManager::class.java)!!
    /**
     * Three hours ahead, so the scheduled alarm lies in the future; one shared Calendar gives
     * every alarm() the trigger time the scheduling test compares against.
     */
    private val time = Calendar.getInstance().apply { add(Calendar.HOUR, 3) }

    /**
     * Only the label varies; the tests expect text and notification id not to depend on it,
     * comparing alarm(null) with alarms built with a label.
     */
    private fun alarm(label: String?) = AlarmInstance(7, 3, label, time)

    @Before
    fun setUp() {
        // Makes the tap intent target Activity, which the first test checks as the component
        // class.
        AlarmNotifier.setAlarmReceiverClass(Activity::class.java)
    }

    @After
    fun tearDown() {
        // These switches are static, so without this reset a test's setting would leak into later
        // tests.
        AlarmService.useFullScreenIntent = true
        AppHost.instance.alarmScreenState.isShown = false
    }

    /**
     * Reads the Intent wrapped in the PendingIntent of action [action]; index 0 is Snooze and 1 is
     * Dismiss.
     */
    private fun savedIntent(notification: Notification, action: Int) =
        shadowOf(notification.actions[action].actionIntent).savedIntent

    @Test
    fun buildNotificationHasLabelTextActionsAndTapIntent() {
        val notification = AlarmNotifier.buildNotification(context, alarm("Wake up"))

        assertEquals("Wake up", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(AlarmFormatter.formatAlarmText(context, alarm(null)), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("alarms", notification.channelId)
        assertEquals(listOf("Snooze", "Dismiss"), notification.actions.map { it.title.toString() })
        // filterEquals ignores extras, so the two action intents must differ otherwise, or both
        // PendingIntents could resolve to one.
        assertFalse(savedIntent(notification, 0).filterEquals(savedIntent(notification, 1)))
        // Snooze carries state 4 and Dismiss state 7 under the same key; the default 0 would mean
        // the extra is missing.
        assertEquals(4, savedIntent(notification, 0).getIntExtra("intent.extra.alarm.state", 0))
        assertEquals(7, savedIntent(notification, 1).getIntExtra("intent.extra.alarm.state", 0))
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(Activity::class.java.name, tap.component!!.className)
        assertEquals(7L, tap.getLongExtra("_id", 0))
        assertNotNull(notification.fullScreenIntent)
    }

    @Test
    fun buildNotificationDefaultsTitleAndFullScreenIntentFollowsService() {
        // With full-screen intents off, only the tap intent remains; an empty label falls back to
        // a title ending in " - Alarm Clock".
        AlarmService.useFullScreenIntent = false
        val notification = AlarmNotifier.buildNotification(context, alarm(""))

        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString().endsWith(" - Alarm Clock"))
        assertNull(notification.fullScreenIntent)
        assertNotNull(notification.contentIntent)
    }

    @Test
    fun scheduleAlarmSetsTheSystemAlarmClockAndNullCancelsIt() {
        val alarms = context.getSystemService(AlarmManager::class.java)!!
        AlarmNotifier.scheduleAlarm(context, alarm("x"))

        // The next alarm clock fires exactly at the alarm's time, and its show intent's data ends
        // with the instance's second constructor value, 3.
        assertEquals(time.timeInMillis, alarms.nextAlarmClock.triggerTime)
        val view = shadowOf(alarms.nextAlarmClock.showIntent).savedIntent
        assertEquals("com.trigg.alarmclock.ACTION_VIEW_ALARM", view.action)
        assertTrue(view.data.toString().endsWith("/3"))
        assertEquals(1, shadowOf(alarms).scheduledAlarms.size)

        // Passing null cancels the one alarm set above, leaving none scheduled.
        AlarmNotifier.scheduleAlarmClock(context, null)
        assertEquals(0, shadowOf(alarms).scheduledAlarms.size)
    }

    @Test
    fun missedNotificationIsPostedOnTheAlarmsChannelAndCleared() {
        // Posting twice must still leave one high-importance channel and one notification under
        // the alarm's hash code, so a repeat replaces it.
        AlarmNotifier.showMissedNotification(context, alarm("x"))
        AlarmNotifier.showMissedNotification(context, alarm("x"))

        assertEquals(1, notifications.notificationChannels.size)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("alarms").importance)
        val posted = shadowOf(notifications).getNotification(alarm(null).hashCode())
        assertEquals("alarms", posted.channelId)
        assertTrue(posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString().endsWith(" - Missed alarm"))

        AlarmNotifier.clearNotifications(context, alarm("x"))
        assertEquals(0, shadowOf(notifications).size())
    }

    @Test
    fun canNotifyNeedsNotificationsAndAnEnabledChannel() {
        // No channel exists yet, so notifying is refused until ensureChannel creates one; turning
        // app notifications off refuses again.
        assertFalse(AlarmNotifier.canNotify(context))
        AlarmNotifier.ensureChannel(context)
        assertTrue(AlarmNotifier.canNotify(context))
        shadowOf(notifications).setNotificationsEnabled(false)
        assertFalse(AlarmNotifier.canNotify(context))
    }

    @Test
    fun launchAlarmActivityStartsTheScreenOnlyWhenNotShown() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // While the alarm screen is shown, launching starts nothing but still broadcasts
        // ACTION_CLOSE_SYSTEM_DIALOGS; once hidden, the screen starts with
        // FLAG_ACTIVITY_CLEAR_TASK set.
        AppHost.instance.alarmScreenState.isShown = true
        AlarmNotifier.launchAlarmActivity(context, alarm("x"))
        assertNull(app.nextStartedActivity)
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS, app.broadcastIntents.last().action)

        AppHost.instance.alarmScreenState.isShown = false
        AlarmNotifier.launchAlarmActivity(context, alarm("x"))
        val started = app.nextStartedActivity
        assertEquals("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED", started.action)
        assertNotEquals(0, started.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }
}
