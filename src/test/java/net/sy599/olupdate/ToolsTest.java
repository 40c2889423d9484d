/*
 * Covers ImageLoadTask and the Utils helpers: loading images through ReportServer, unzipping,
 * copying, emptying folders, parsing XML, looking up resources and checking the network. The
 * images and the zip file are written into the temporary folder that StartedApp creates.
 */
package net.sy599.olupdate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sy599.dqmyz.ewan.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.sy599.StartedApp;
import net.sy599.olupdate.task.ImageLoadTask;
import net.sy599.olupdate.tools.Utils;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class ToolsTest extends StartedApp {

	@Test
	public void imagesReachTheCallbackInOrderAndAFailureCallsNothing() throws Exception {
		// Copies two of the app's drawables into the served folder.
		for (String name : new String[] { "icon", "push_icon" })
			Files.copy(Paths.get("src/main/res/drawable/" + name + ".png"), files.getRoot().toPath().resolve(name + ".png"));
		String url = "http://127.0.0.1:" + server.port() + "/";
		List<Bitmap[]> loaded = new ArrayList<>();
		// get() waits for the background part; the idle below then runs whatever is posted to the
		// main looper, which is where the callback's result arrives.
		new ImageLoadTask(loaded::add).execute(url + "icon.png", url + "push_icon.png").get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, loaded.size());
		// The centre pixel of each bitmap shows the array keeps the order in which the URLs were
		// requested.
		assertEquals(Color.rgb(46, 139, 87), loaded.get(0)[0].getPixel(24, 24));
		assertEquals(Color.rgb(230, 126, 34), loaded.get(0)[1].getPixel(24, 24));

		// One missing URL fails the whole task, so the callback is not called and the list still
		// holds one entry.
		new ImageLoadTask(loaded::add).execute(url + "icon.png", url + "missing.png").get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, loaded.size());
	}

	@Test
	public void updateFileTools() throws Exception {
		File zip = files.newFile("update.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// The entries are an explicit folder, a file inside it, a file whose folder has no
			// entry, and a path that climbs out with "../".
			for (String name : new String[] { "res/", "res/a.txt", "lib/b.txt", "../outside.txt" }) {
				out.putNextEntry(new ZipEntry(name));
				if (!name.endsWith("/"))
					out.write(name.getBytes());
			}
		}
		File dir = files.newFolder("out");
		Utils.unZip(zip, dir.getPath());
		File unzipped = new File(dir, "res/a.txt");
		assertArrayEquals("res/a.txt".getBytes(), Files.readAllBytes(unzipped.toPath()));
		assertArrayEquals("lib/b.txt".getBytes(), Files.readAllBytes(new File(dir, "lib/b.txt").toPath())); // no entry for lib/
		// The "../" entry would land in the temporary root, next to "out"; unZip must skip it.
		assertFalse(new File(files.getRoot(), "outside.txt").exists()); // outside the folder: skipped

		File copy = new File(dir, "copy.txt");
		Utils.copyFile(unzipped, copy);
		assertArrayEquals("res/a.txt".getBytes(), Files.readAllBytes(copy.toPath()));
		// emptyDir deletes the files at every depth but keeps the folders.
		Utils.emptyDir(dir);
		assertFalse(copy.exists() || unzipped.exists());
		assertTrue(unzipped.getParentFile().isDirectory());

		assertEquals("update", Utils.toDocument("<update><v>2</v></update>").getDocumentElement().getTagName());
		assertEquals(R.layout.sy599_rexue_dialog_z, Utils.findResId(app, "layout", "sy599_rexue_dialog_z"));
		// An unknown resource name gives 0.
		assertEquals(0, Utils.findResId(app, "layout", "none"));
		// The default shadowed network counts as available but not as Wi-Fi; after a connected
		// Wi-Fi info is set, isWifiAvailable turns true.
		assertTrue(Utils.isNetworkAvailable(app));
		assertFalse(Utils.isWifiAvailable(app));
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		assertTrue(Utils.isWifiAvailable(app));
	}
}
