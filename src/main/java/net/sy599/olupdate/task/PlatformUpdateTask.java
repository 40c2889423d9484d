/*
 * Downloads the update APK into one file in the external cache. When the version saved in
 * preferences matches, it resumes a partial download with an HTTP Range request. doInBackground
 * returns 0 when done, -1 on an HTTP or I/O failure, -2 with no network and -3 when stopped.
 * onPostExecute installs on 0 and shows a retry dialog on -1 or -2, and onButtonClick turns the
 * user's choice into a retry, a reshown progress dialog or an exit.
 */
package net.sy599.olupdate.task;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import net.sy599.olupdate.SanGuoEntry;
import net.sy599.olupdate.tools.Utils;
import net.sy599.olupdate.tools.ZDialog;
import net.sy599.olupdate.tools.ZLog;
import net.sy599.olupdate.tools.ZProgressDialog;

public class PlatformUpdateTask extends AsyncTask<Void, Boolean, Integer>
		implements DialogInterface.OnCancelListener, ZDialog.OnButtonClickListener {
	private SanGuoEntry entry;
	private ZProgressDialog progressDialog;
	private File downloadFile;
	private long totalLength, downloadedLength;
	private String updateUrl;
	private int newVersion;
	private boolean stop;

	public PlatformUpdateTask(SanGuoEntry entry, int newVersion,
			String updateUrl) {
		this.entry = entry;
		this.newVersion = newVersion;
		this.updateUrl = updateUrl;
		progressDialog = new ZProgressDialog(entry.context, null);
		progressDialog.setMessage("正在更新新版本  …");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(this);
		progressDialog.setIndeterminate(true);
		downloadFile = new File(entry.context.getExternalCacheDir(),
				"syguaji.apk");
		// A download resumes only for the same version. The last 1024 bytes are dropped so they
		// are fetched again: a 5000-byte file requests from byte 3976. For another version the
		// file is deleted and the new version is saved.
		if (entry.preferences.getInt("downloading_platform_version", 0) == newVersion) {
			if (downloadFile.exists()) {
				downloadedLength = downloadFile.length();
				if (downloadedLength >= 1024L)
					downloadedLength -= 1024L;
			}
		} else {
			if (downloadFile.exists())
				downloadFile.delete();
			entry.preferences
					.edit()
					.putInt("downloading_platform_version", newVersion)
					.commit();
		}
	}

	@Override
	protected void onPreExecute() {
		ZLog.i(this.getClass(), "正在更新新版本…");
		progressDialog.show();
	}

	@Override
	protected Integer doInBackground(Void... params) {
		HttpURLConnection connection = null;
		InputStream is = null;
		RandomAccessFile file = null;
		try {
			if (Utils.isNetworkAvailable(entry.context)) {
				URL url = new URL(updateUrl);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(10000);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Range", "bytes="
						+ downloadedLength + "-");
				connection.connect();

				// A server that ignores the range sends the whole file again.
				int code = connection.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK)
					downloadedLength = 0;
				if (code == HttpURLConnection.HTTP_PARTIAL || code == HttpURLConnection.HTTP_OK) {
					// Content length counts only the bytes being sent, so the offset is added
					// back: resuming at 3976 with 6024 bytes to come gives 10000.
					totalLength = downloadedLength
							+ connection.getContentLength();
					publishProgress(true);

					// Mode "rwd" writes content through to storage. Seeking to the offset
					// overwrites the re-fetched tail, or starts at 0 after a 200 reply.
					file = new RandomAccessFile(downloadFile, "rwd");
					file.seek(downloadedLength);

					is = connection.getInputStream();
					int length;
					byte[] buffer = new byte[4096];
					while ((length = is.read(buffer)) != -1) {
						file.write(buffer, 0, length);
						downloadedLength += length;
						publishProgress(false);

						if (stop)
							return -3;
					}

					return 0;
				} else {
					return -1;
				}
			} else {
				return -2;
			}
		} catch (Exception e) {
			ZLog.e(getClass(), e);
			return -1;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (file != null) {
					file.close();
				}
				if (connection != null) {
					connection.disconnect();
				}
			} catch (Exception e) {
				ZLog.e(getClass(), e);
			}
		}
	}

	@Override
	protected void onProgressUpdate(Boolean... values) {
		// The single true update makes the bar determinate, and false arrives once per chunk. From
		// Honeycomb on, progress is counted in bytes; older releases use kilobytes.
		if (values[0]) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				progressDialog.setMax(100);
			} else {
				progressDialog.setMax((int) totalLength / 1024);
			}
			progressDialog.setIndeterminate(false);
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				progressDialog.setMax((int) totalLength);
				progressDialog.setProgress((int) downloadedLength);
			} else {
				progressDialog.setProgress((int) downloadedLength / 1024);
			}
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		progressDialog.dismiss();
		// Result -3 has no case, so a stopped download shows nothing. Both error dialogs carry tag
		// -1.
		switch (result) {
		case -1:
			new ZDialog(entry.context, -1)
					.setText("更新版本失败，请重连！").setButton("重连", "退出")
					.setOnButtonClickListener(this).show();
			break;

		case -2:
			new ZDialog(entry.context, -1)
					.setText("连接失败，请检查手机网络后重连！").setButton("重连", "退出")
					.setOnButtonClickListener(this).show();
			break;

		case 0:
			Utils.installApp(entry.context, downloadFile);
			System.exit(0);
			break;
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the progress dialog does not stop the download; the prompt is tagged 0, so
		// its first button only reshows progress.
		new ZDialog(entry.context, 0)
				.setText("确定取消更新吗？（下次登录时会自动继续当前更新进度）").setButton("继续", "退出")
				.setOnButtonClickListener(this).show();
	}

	@Override
	public void onButtonClick(int tag, int pos) {
		// Position -1 on an error dialog (negative tag) starts a fresh task that resumes from the
		// partial file. Any other position sets stop and ends the process.
		if (pos == -1) {
			if (tag < 0) {
				new PlatformUpdateTask(entry, newVersion, updateUrl).execute();
			} else {
				progressDialog.show();
			}
		} else {
			stop = true;
			System.exit(0);
		}
	}

}
