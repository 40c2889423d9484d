/*
 * Stand-in for the two outside servers that the app talks to, on this machine's loopback:
 * - the analytics server (TalkingDataHelper._URL, reached through the JVM's http.proxyHost and
 *   http.proxyPort pointed here): POST /receive/rest/<kind> with a JSON body; each report is kept
 *   and printed, and answered with what was received; a body that is not JSON gets 400;
 * - the update host (the URL that the game hands to downloadApk): GET /<name> serves that file of
 *   the folder, and "Range: bytes=N-" gets 206 with the rest of the file.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportServer {
	private static final String REPORTS = "/receive/rest/";
	private final HttpServer server;
	private final File folder;
	private final List<Map.Entry<String, JSONObject>> reports = new ArrayList<>();

	/** Starts on the given loopback port (0: any free one), serving the files of the folder. */
	public ReportServer(int port, File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(REPORTS, this::report);
		server.createContext("/", this::file);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The reports of this kind received so far, in order of arrival. */
	public synchronized List<JSONObject> received(String kind) {
		List<JSONObject> list = new ArrayList<>();
		for (Map.Entry<String, JSONObject> report : reports)
			if (report.getKey().equals(kind))
				list.add(report.getValue());
		return list;
	}

	public synchronized int count() {
		return reports.size();
	}

	private void report(HttpExchange exchange) throws IOException {
		String kind = exchange.getRequestURI().getPath().substring(REPORTS.length());
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JSONObject answer;
		try {
			JSONObject json = new JSONObject(body);
			synchronized (this) {
				reports.add(new SimpleEntry<>(kind, json));
				answer = new JSONObject().put("kind", kind).put("appid", json.opt("appid")).put("count", reports.size());
			}
			System.out.println("[stand-in] " + kind + " " + json);
		} catch (JSONException e) {
			send(exchange, 400, e.getMessage().getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void file(HttpExchange exchange) throws IOException {
		File file = new File(folder, exchange.getRequestURI().getPath());
		if (!file.isFile()) {
			send(exchange, 404, new byte[0]);
			return;
		}
		byte[] all = Files.readAllBytes(file.toPath());
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range == null || !range.matches("bytes=\\d+-")) {
			send(exchange, 200, all);
			return;
		}
		int from = Integer.parseInt(range.substring(6, range.length() - 1));
		exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (all.length - 1) + "/" + all.length);
		send(exchange, 206, Arrays.copyOfRange(all, from, all.length));
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
