/*
 * Fetches each URL argument over HTTP in the background and decodes it into a Bitmap, keeping the
 * results in the same order as the URLs. The callback receives the array on the UI thread.
 */
package net.sy599.olupdate.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.sy599.olupdate.tools.ZLog;

/**
 * 从网络加载图片
 */
public class ImageLoadTask extends AsyncTask<String, Void, Bitmap[]> {

	public interface Callback {
		public void onImageLoaded(Bitmap[] loadedBitmap);
	}

	private Callback callback;

	public ImageLoadTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Bitmap[] doInBackground(String... params) {
		Bitmap[] bitmaps;

		try {
			bitmaps = new Bitmap[params.length];

			for (int i = 0; i < params.length; i++) {
				URL url = new URL(params[i]);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setDoInput(true);
				conn.connect();
				InputStream is = conn.getInputStream();
				Bitmap bitmap;
				try {
					// decodeStream yields null for data it cannot decode, which leaves a null slot
					// in the array; the finally block closes the stream and the connection either
					// way.
					bitmap = BitmapFactory.decodeStream(is);
				} finally {
					is.close();
					conn.disconnect();
				}

				bitmaps[i] = bitmap;
				if (bitmap != null)
					System.out.println(bitmap.getHeight());
			}
		} catch (Exception e) {
			ZLog.e(getClass(), e);
			// Any failure discards every bitmap already loaded, and onPostExecute then skips the
			// callback.
			bitmaps = null;
		}

		return bitmaps;
	}

	@Override
	protected void onPostExecute(Bitmap[] result) {
		if (result != null)
			callback.onImageLoaded(result);

	}
}
