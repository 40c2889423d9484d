/*
 * Drives OnlineUpdateHelper.downloadApk against ReportServer, which serves files from the
 * temporary folder, or against a local HttpServer. It checks the downloaded file, the install
 * intent, resuming from a partial file and the dialogs. update runs the download inside
 * AppStart.exitStatus: after starting the install the helper calls System.exit(0), and that exit
 * is what ends the run.
 */
package net.sy599.olupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.TextView;

import com.sy599.dqmyz.ewan.R;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import com.sun.net.httpserver.HttpServer;

import net.sy599.StartedApp;
import net.sy599.olupdate.tools.ZDialog;
import net.sy599.olupdate.tools.ZProgressDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.AppStart;

public class OnlineUpdateTest extends StartedApp {
	/**
	 * 20000 bytes, filled from Random seeded with 1, so every run serves the same content.
	 */
	private final byte[] apk = new byte[20000];
	private File download;

	@Before
	public void serveApk() throws Exception {
		new Random(1).nextBytes(apk);
		Files.write(files.newFile("game.apk").toPath(), apk);
		// The file that downloadApk writes to, in the external cache directory.
		download = new File(app.getExternalCacheDir(), "syguaji.apk");
	}

	private String url(String name) {
		// ReportServer also serves the folder's files, so game.apk is reachable at this URL.
		return "http://127.0.0.1:" + server.port() + "/" + name;
	}

	/** Runs downloadApk until the app exits; returns the install intent that it started. */
	private Intent update(int versionCode) throws Exception {
		return update(url("game.apk"), versionCode);
	}

	private Intent update(String url, int versionCode) throws Exception {
		// A null status, meaning no exit, or any status but 0 fails here.
		assertEquals(Integer.valueOf(0), AppStart.exitStatus(() -> {
			OnlineUpdateHelper.downloadApk(url, versionCode);
			assertTrue(ShadowDialog.getLatestDialog() instanceof ZProgressDialog);
			// The condition never holds; the exit raised inside the looper's work is what leaves
			// this loop.
			AppStart.idleUntil(() -> false);
		}));
		return shadowOf(app).getNextStartedActivity();
	}

	private static Dialog awaitDialog(String text) throws Exception {
		// Dialogs appear after background work, so this polls until the latest dialog is a ZDialog
		// with exactly this message.
		assertTrue(text, AppStart.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ZDialog
				&& text.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.zdialog_msg)).getText().toString())));
		return ShadowDialog.getLatestDialog();
	}

	private static String label(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void versionCodeIsTheManifests() {
		// The manifest's version code is 1, so versions 2 and 3 below count as newer.
		assertEquals(1, OnlineUpdateHelper.getVersionCode());
	}

	@Test
	public void downloadApkFetchesTheApkAndStartsItsInstall() throws Exception {
		Intent install = update(2);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent points at the downloaded file's path.
		assertEquals(download.getPath(), install.getData().getPath());
		assertArrayEquals(apk, Files.readAllBytes(download.toPath()));
	}

	@Test
	public void aPartialFileResumesForTheSameVersionAndIsDroppedForAnother() throws Exception {
		Files.write(download.toPath(), new byte[3000]);
		app.getPreferences(Context.MODE_PRIVATE).edit().putInt("downloading_platform_version", 2).commit();
		update(2);
		byte[] resumed = Files.readAllBytes(download.toPath());
		// The partial file has 3000 bytes and the stored version matches, so the download resumes
		// at 3000 - 1024 = 1976: bytes 0 to 1975 stay zero and the rest equals the apk from offset
		// 1976.
		assertArrayEquals(new byte[3000 - 1024], Arrays.copyOf(resumed, 3000 - 1024));
		assertArrayEquals(Arrays.copyOfRange(apk, 3000 - 1024, apk.length), Arrays.copyOfRange(resumed, 3000 - 1024, apk.length));

		Files.write(download.toPath(), new byte[3000]);
		// Version 3 differs from the stored 2, so the partial file is dropped and the whole apk is
		// written.
		update(3);
		assertArrayEquals(apk, Files.readAllBytes(download.toPath()));
	}

	@Test
	public void aServerThatIgnoresTheRangeSendsTheWholeApkAgain() throws Exception {
		Files.write(download.toPath(), new byte[3000]);
		app.getPreferences(Context.MODE_PRIVATE).edit().putInt("downloading_platform_version", 2).commit();
		HttpServer whole = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// This server ignores Range and always sends status 200 with the full apk; appending it
		// after the kept bytes would leave a file longer than 20000 bytes.
		whole.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, apk.length);
			exchange.getResponseBody().write(apk);
			exchange.close();
		});
		whole.start();
		try {
			update("http://127.0.0.1:" + whole.getAddress().getPort() + "/game.apk", 2);
		} finally {
			whole.stop(0);
		}
		assertArrayEquals(apk, Files.readAllBytes(download.toPath()));
	}

	@Test
	public void aFailedDownloadOffersToReconnectOrQuit() throws Exception {
		// missing.apk is not in the served folder, so the download fails.
		OnlineUpdateHelper.downloadApk(url("missing.apk"), 2);
		Dialog failed = awaitDialog("更新版本失败，请重连！");
		assertEquals("重连", label(failed, R.id.zdialog_btn_ok));
		assertEquals("退出", label(failed, R.id.zdialog_btn_cancle));

		// With no active network, the retry takes the offline path and its dialog; the quit button
		// there exits with 0.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		failed.findViewById(R.id.zdialog_btn_ok).performClick();
		Dialog offline = awaitDialog("连接失败，请检查手机网络后重连！");
		assertEquals(Integer.valueOf(0), AppStart.exitStatus(() -> offline.findViewById(R.id.zdialog_btn_cancle).performClick()));
	}

	@Test
	public void backOnTheProgressAsksToGoOnOrQuit() throws Exception {
		// The socket accepts connections but never answers, so the download stays pending and the
		// progress dialog stays up; try-with-resources closes it.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			OnlineUpdateHelper.downloadApk("http://127.0.0.1:" + silent.getLocalPort() + "/game.apk", 2);
			Dialog progress = ShadowDialog.getLatestDialog();
			progress.onBackPressed();
			Dialog ask = awaitDialog("确定取消更新吗？（下次登录时会自动继续当前更新进度）");
			assertEquals("继续", label(ask, R.id.zdialog_btn_ok));
			// The continue button closes the question and leaves the same progress dialog showing.
			ask.findViewById(R.id.zdialog_btn_ok).performClick();
			assertTrue(progress.isShowing());

			progress.onBackPressed();
			Dialog again = awaitDialog("确定取消更新吗？（下次登录时会自动继续当前更新进度）");
			assertEquals(Integer.valueOf(0), AppStart.exitStatus(() -> again.findViewById(R.id.zdialog_btn_cancle).performClick()));
		}
	}

	@Test
	public void withoutAnSdCardTheUrlOpensInTheBrowser() throws Exception {
		// With no SD card and no stored external_storage flag, the URL opens in the browser and no
		// dialog is shown.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		OnlineUpdateHelper.downloadApk(url("game.apk"), 2);
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(url("game.apk"), browser.getDataString());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void anSdCardThatWasWritableAndIsGoneStopsTheGame() throws Exception {
		// The external_storage flag records that storage was writable before; with the card now
		// removed, the dialog's single button quits with 0.
		app.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("external_storage", true).commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		OnlineUpdateHelper.downloadApk(url("game.apk"), 2);
		Dialog gone = awaitDialog("SD卡暂时不可用，请检查后再来！");
		assertEquals("退出", label(gone, R.id.zdialog_btn_ok));
		assertEquals(Integer.valueOf(0), AppStart.exitStatus(() -> gone.findViewById(R.id.zdialog_btn_ok).performClick()));
	}
}
