/*
 * Handles each alarm broadcast scheduled by AlarmSender: unless the game's local storage holds
 * "no" under the push key, it posts a notification from the intent extras that opens the app's
 * launch activity, then schedules the next alarm. Each new alarm reuses PushManager's fixed id and
 * message with the index advanced. Any failure shows a toast naming the last step reached.
 */
package net.sy599.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.sy599.dqmyz.ewan.R;

import java.lang.reflect.Field;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String playWhat = "获取数据开始！";
		try {
			Cocos2dxLocalStorage.init(context, "jsb.sqlite", "data");
			// Appending an empty string turns a null value into "null", so equals never sees null
			// and only an explicit "no" turns the push off.
			String item = Cocos2dxLocalStorage.getItem("push") + "";
			Cocos2dxLocalStorage.destory();
			if(!item.equals("no")){
				int id = intent.getIntExtra("id", 0);
				String title = intent.getStringExtra("title");
				String msg = intent.getStringExtra("msg");	
				String appPackage = intent.getStringExtra("appPackage");	
				int index = intent.getIntExtra("index", 0);
				playWhat = "获取完数据！"+msg;
				NotificationManager nm = (NotificationManager)context.getSystemService(context.NOTIFICATION_SERVICE);
				Notification notifcation = new Notification(R.drawable.ewan_supersdk_back_sel, msg,System.currentTimeMillis());
				notifcation.defaults = Notification.DEFAULT_SOUND;
				notifcation.icon = R.drawable.push_icon;
				Intent activityIntent = context.getPackageManager().getLaunchIntentForPackage(appPackage);
				activityIntent.putExtra("startupFlag", "notification");
				PendingIntent pendingIntent = PendingIntent.getActivity(context,0,activityIntent,0);
				notifcation.setLatestEventInfo(context,title, msg,
						pendingIntent);
			    // Looks up the platform's internal icon view id to replace the large icon; where the
			    // field is missing or blocked the notification keeps its own icon.
			    try {
			    	Class<?> clazz = Class.forName("com.android.internal.R$id");
			    	Field field = clazz.getField("icon");
			    	field.setAccessible(true);
			    	int id_icon = (Integer) field.get(null);
			    	if (notifcation.contentView != null) {
			    		notifcation.contentView.setImageViewResource(id_icon, R.drawable.icon);
			    	}
			    } catch (Exception e) {
			    }
			    playWhat = "发送通知开始！";
				nm.notify(id, notifcation);
				// Starting from index 0 this reschedules ten more times, indexes 1 to 10, each
				// target time computed from the new index.
				if(index<10){
					// 添加通知
					index +=1;
					Long targetTime = PushManager.getTargetTime(index);				
					AlarmSender.getInstance().send(context,PushManager.id, targetTime,
							context.getResources().getString(R.string.app_name),PushManager.msg, index);
				}
			}					
		} catch (Exception e) {
			Toast.makeText(context, playWhat, Toast.LENGTH_SHORT).show();
		}
	}
}
