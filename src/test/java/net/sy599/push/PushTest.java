/*
 * Checks PushManager's reminder cycle through the shadowed AlarmManager and NotificationManager.
 * Pausing the activity schedules an alarm; firing it shows a notification and schedules the next
 * index; resuming cancels both. It also checks the push opt-out kept in the game's SQLite storage,
 * the stop after index 10, and how getTargetTime moves night-time targets.
 */
package net.sy599.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.sy599.dqmyz.ewan.R;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import net.sy599.StartedApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

public class PushTest extends StartedApp {

	private ScheduledAlarm nextAlarm() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void fire(ScheduledAlarm alarm) throws Exception {
		// Sends the alarm's PendingIntent, then idles the main looper so the receiver's work
		// finishes before the checks.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int index(ScheduledAlarm alarm) {
		// Reads the reminder index from the alarm's saved intent, or -1 when it is missing.
		return shadowOf(alarm.operation).getSavedIntent().getIntExtra("index", -1);
	}

	@Test
	public void theReminderIsSetInTheBackgroundShownWhenDueAndCancelledOnReturn() throws Exception {
		controller.pause();
		ScheduledAlarm alarm = nextAlarm();
		// getTargetTime reads the current clock, so the scheduled time is compared within one
		// minute.
		assertTrue(Math.abs(alarm.triggerAtTime - PushManager.getTargetTime(0)) < 60000);
		assertEquals(0, index(alarm));

		fire(alarm);
		Notification shown = shadowOf(notifications()).getNotification(PushManager.id);
		assertEquals(app.getString(R.string.app_name), shadowOf(shown).getContentTitle());
		assertEquals(PushManager.msg, shadowOf(shown).getContentText());
		Intent launch = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(app.getComponentName(), launch.getComponent());
		// The notification's content intent relaunches this activity with startupFlag set to
		// "notification".
		assertEquals("notification", launch.getStringExtra("startupFlag"));
		ScheduledAlarm next = nextAlarm();
		assertEquals(1, index(next));
		// After index 0 fires, index 1 is scheduled at its own target time, within a minute.
		assertEquals(PushManager.getTargetTime(1), next.triggerAtTime, 60000);

		// Pausing schedules again; resuming must remove both the alarm and the shown notification.
		controller.pause(); // schedules again, then coming back cancels alarm and notification
		controller.resume();
		assertNull(nextAlarm());
		assertNull(shadowOf(notifications()).getNotification(PushManager.id));
	}

	@Test
	public void pushSetToNoInTheGamesStorageShowsNothingAndSchedulesNothing() throws Exception {
		// Writes push = no into jsb.sqlite's data table before the alarm fires; the fired alarm
		// then shows nothing and schedules no follow-up.
		SQLiteDatabase db = app.openOrCreateDatabase("jsb.sqlite", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE data(key TEXT PRIMARY KEY, value TEXT)");
		db.execSQL("INSERT INTO data VALUES(?, ?)", new Object[] { "push", "no" });
		db.close();
		controller.pause();
		fire(nextAlarm());
		assertEquals(0, shadowOf(notifications()).size());
		assertNull(nextAlarm());
		// No toast shows that the opt-out path ran, not the failure path.
		assertNull(ShadowToast.getLatestToast()); // not the failure path
	}

	@Test
	public void theTenthReminderIsTheLast() throws Exception {
		// Sends index 10 directly: it is still shown, but nothing is scheduled after it.
		AlarmSender.getInstance().send(app, PushManager.id, PushManager.getTargetTime(10), "t", "m", 10);
		fire(nextAlarm());
		assertEquals(1, shadowOf(notifications()).size());
		assertNull(nextAlarm());
	}

	@Test
	public void targetTimesAvoidTheNight() {
		TimeZone zone = TimeZone.getDefault();
		try {
			// A target at 3:00 moves to 9:00 exactly, one at 12:00 stays, and one at 23:00 ends at
			// 11:00.
			assertEquals(9, hourOfTargetWhenItFallsAt(3));
			assertEquals(12, hourOfTargetWhenItFallsAt(12));
			assertEquals(11, hourOfTargetWhenItFallsAt(23));
		} finally {
			// Restores the default zone so that other tests keep the real one.
			TimeZone.setDefault(zone);
		}
	}

	/** Sets the zone so that now plus 12 hours falls in the given hour; returns getTargetTime(0)'s hour. */
	private static int hourOfTargetWhenItFallsAt(int hour) {
		// The target time before any adjustment: now plus PushManager.interval.
		long target = System.currentTimeMillis() + PushManager.interval;
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.setTimeInMillis(target);
		// The zone offset is the wanted hour minus the target's UTC hour; a target at 14:00 UTC
		// with hour 3 gives -11 hours, so the target falls at 3:00 local.
		TimeZone.setDefault(new SimpleTimeZone((hour - utc.get(Calendar.HOUR_OF_DAY)) * 3600000, "test"));
		long time = PushManager.getTargetTime(0);
		Calendar local = Calendar.getInstance();
		local.setTimeInMillis(time);
		if (hour == 3)
			assertEquals(0, local.get(Calendar.MINUTE) + local.get(Calendar.SECOND));
		else
			assertEquals(target + (hour < 22 ? 0 : PushManager.addInterval), time, 60000);
		return local.get(Calendar.HOUR_OF_DAY);
	}
}
