/*
 * Runs an update in two steps. On construction it checks external storage against a flag saved in
 * the activity's private preferences. doUpdate then downloads the APK with PlatformUpdateTask, or,
 * when storage is not writable, passes the URL to whatever activity can view it.
 * PlatformUpdateTask keeps its resume state in these same preferences.
 */
package net.sy599.olupdate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import net.sy599.olupdate.task.PlatformUpdateTask;
import net.sy599.olupdate.tools.Utils;
import net.sy599.olupdate.tools.ZDialog;

public class SanGuoEntry implements ZDialog.OnButtonClickListener {

	public static int commonVersion, platformVersion;
	public static String address, addressCommon, addressPlatform, dataFordor;
	public Activity context;
	public SharedPreferences preferences;

	public static Boolean if30MPatch = null;

	public OnUpdateFinishListener listener;

	public interface OnUpdateFinishListener {
		abstract void onUpdateFinished(String dataFordorPath);
	}

	public SanGuoEntry(Activity context, OnUpdateFinishListener listener) {
		this.context = context;
		this.listener = listener;
		preferences = context.getPreferences(Context.MODE_PRIVATE);

		checkStorage();
	}

	/**
	 * 判断SD是否可用
	 */
	private void checkStorage() {
		// The first run only records whether storage was writable. Later runs offer to quit only
		// when storage was writable then and is not now, so a device first recorded as unwritable
		// is never warned.
		if (preferences.contains("external_storage")) {
			if (preferences.getBoolean("external_storage", true)) {
				if (!Utils.isExternalStorageWritable()) {
					new ZDialog(context, 0)
							.setText("SD卡暂时不可用，请检查后再来！").setButton("退出")
							.setOnButtonClickListener(this).show();
				}
			}
		} else {
			preferences.edit()
					.putBoolean("external_storage",
							Utils.isExternalStorageWritable()).commit();
		}
	}

	/**
	 * 更新
	 */
	public void doUpdate(String updateUrl, int newVersionCode) {
		if (Utils.isExternalStorageWritable()) {
			new PlatformUpdateTask(this, newVersionCode, updateUrl)
					.execute();
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
			context.startActivity(intent);
		}
	}

	@Override
	public void onButtonClick(int button, int pos) {
		// Values 9 and 30 leave the app running; any other value ends the process.
		switch (button) {
		case 9:
		case 30:
			break;
		default:
			System.exit(0);
		}
	}
}
