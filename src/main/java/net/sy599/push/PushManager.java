/*
 * Computes when the repeating reminder should fire and starts or stops the chain through
 * AlarmSender, always with the same notification id and message.
 */
package net.sy599.push;

import android.content.Context;
import android.util.Log;

import com.sy599.dqmyz.ewan.R;

import java.util.Date;

public class PushManager {
    // 通知默认ID，
    public static final int id = 754322;
    public static final String msg = "大人，您的庄园产物已制造完成，请尽快收获！";
    // 用来计算的毫秒数
    public static final int dayMiseconds = 12*60*60*1000;
    // 每次间隔的毫秒数
    public static final int interval = 12*60*60*1000;
    public static final int addInterval = 12*60*60*1000;
    public static void addPush(Context context) {
        Long targetTime = getTargetTime(0);
        AlarmSender.getInstance().send(context,PushManager.id, targetTime,
                context.getResources().getString(R.string.app_name),PushManager.msg, 0);
    }

    /**
     * 根据当前时间计算出需要推送消息的时间
     */
    public static Long getTargetTime(int index){
        Date nowDate = new Date();
        // Target is now plus 12 hours, plus 12 more per index; for index 0, at 20:00 it lands on
        // 08:00, before 9, and moves to 09:00:00, while at 10:30 it lands on 22:30, past 21, and
        // is pushed to 10:30 next day.
        Date targetDate = new Date(nowDate.getTime()+interval+addInterval*index);
        if(targetDate.getHours()<9){//目标时间小于早上9点
            targetDate.setHours(9);
            targetDate.setMinutes(0);
            targetDate.setSeconds(0);
        }else if(targetDate.getHours()>21){//目标时间在晚上10点及以后
            targetDate = new Date(targetDate.getTime()+addInterval);
        }
        Log.d("sy599","计算后的提醒时间:"+targetDate);
        return targetDate.getTime();
    }

    public static void cancelPush(Context context){
        AlarmSender.getInstance().cancel(context, PushManager.id);
    }
}
