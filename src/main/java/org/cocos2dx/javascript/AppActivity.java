/*
 * Keeps the running activity in static fields for other classes, reports app entry once on
 * creation, and drives the reminder push: scheduled on every pause, cancelled on every resume. app
 * and context are null until the first onCreate has run.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import net.sy599.common.TalkingDataHelper;
import net.sy599.push.PushManager;

public class AppActivity extends Activity {
	public static AppActivity app;
	public static Context context;
	// 渠道号：没有渠道SDK时为空，上报使用默认渠道
	public static String cid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = this;
		context = this;
		TalkingDataHelper.enterApp(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PushManager.cancelPush(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		PushManager.addPush(this);
	}
}
