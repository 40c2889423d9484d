/*
 * Schedules and cancels the wake-up alarms that deliver push broadcasts to AlarmReceiver, through
 * one lazily created instance.
 */
package net.sy599.push;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class AlarmSender {
	private static AlarmSender _instance = null;

	private AlarmSender() {}

	public static AlarmSender getInstance() {
		if (_instance == null) {
			_instance = new AlarmSender();
		}
		return _instance;
	}
	/**
	 * 设置推送通知
	 * @param context	上下文
	 * @param id		通知Id
	 * @param time		时间
	 * @param title		标题
	 * @param msg		内容
	 */
	public void send(Context context, int id,long time,String title,String msg,
			int index) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.putExtra("id", id);
		intent.putExtra("title", title);
		intent.putExtra("msg", msg);
		intent.putExtra("index", index);
		intent.putExtra("appPackage", context.getPackageName());
		// The notification id doubles as the request code, and FLAG_UPDATE_CURRENT updates the
		// extras of a matching PendingIntent, so sending again with the same id re-arms one alarm
		// instead of adding another.
		PendingIntent sender = PendingIntent.getBroadcast(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP takes wall-clock milliseconds and wakes the device when that time passes.
		am.set(AlarmManager.RTC_WAKEUP, time, sender);

	}
	/**
	 * 取消推送通知
	 * @param context	上下文
	 * @param id	通知Id
	 */
	public void cancel(Context context,int id) {
		NotificationManager nm = (NotificationManager)context.getSystemService(context.NOTIFICATION_SERVICE);
		Intent intent = new Intent(context, AlarmReceiver.class);
		// Extras take no part in PendingIntent matching, so this bare intent with the same id
		// finds the alarm set by send; the posted notification is removed as well.
		PendingIntent sender = PendingIntent.getBroadcast(context, id, intent,0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		nm.cancel(id);
	}

}
