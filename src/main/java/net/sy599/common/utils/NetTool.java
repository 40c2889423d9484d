/*
 * Posts a JSON body over HTTP and returns the reply as text, using the one charset both to encode
 * the request and to decode the answer. The connection is opened, written, read fully into memory
 * and disconnected in the finally block, also when an exception leaves early.
 */
package net.sy599.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class NetTool {

	/** POST the JSON in the given charset; returns the server's answer, throws on any failure. */
	public String sendPostJsonRequest(String url, JSONObject json, String charset) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Allows ten seconds to connect and ten seconds for each read wait; a stalled server
			// ends in SocketTimeoutException.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=" + charset);
			OutputStream os = conn.getOutputStream();
			os.write(json.toString().getBytes(charset));
			os.close();
			int code = conn.getResponseCode();
			// Any status but 200, other 2xx codes included, is thrown as an IOException.
			if (code != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + code + " from " + url);
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int length;
			// Reads until end of stream; the whole body is buffered in memory before decoding.
			while ((length = is.read(buffer)) != -1) {
				answer.write(buffer, 0, length);
			}
			is.close();
			return answer.toString(charset);
		} finally {
			conn.disconnect();
		}
	}
}
