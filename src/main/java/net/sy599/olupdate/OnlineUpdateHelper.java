/*
 * Static helpers that read the installed package's version code and start an APK update by
 * building a SanGuoEntry on the UI thread and passing it the download URL and the target version.
 */
package net.sy599.olupdate;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import org.cocos2dx.javascript.AppActivity;

public class OnlineUpdateHelper {

	public static int getVersionCode() {
		// Stays -1 when the package lookup throws, so callers get -1 instead of an exception.
		int vcode = -1;
		try {
			PackageManager pm = AppActivity.context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(AppActivity.context.getPackageName(), 0);
			vcode = pi.versionCode;
		} catch (Exception e) {
			Log.e("OnlineUpdateHelper", "exception", e);
		}
		return vcode;
	}

	public static void downloadApk(String url, int versionCode) {
		Log.e("OnlineUpdateHelper", "download" + "::url::" + url + " newVersionCode::" + versionCode);

		final String updateUrl = url;
		final int newVersionCode = versionCode;

		try {
			// Posted to the UI thread because the SanGuoEntry constructor may show a dialog and
			// doUpdate starts an AsyncTask.
			AppActivity.app.runOnUiThread(new Runnable() {
				public void run() {
					SanGuoEntry se = new SanGuoEntry(AppActivity.app,
							new SanGuoEntry.OnUpdateFinishListener() {
								@Override
								public void onUpdateFinished(String dataFordorPath) {

								}
							});
					se.doUpdate(updateUrl, newVersionCode);
				}
			});
		} catch (Exception e) {
			Log.e("OnlineUpdateHelper", "exception", e);
		}
	}
}
