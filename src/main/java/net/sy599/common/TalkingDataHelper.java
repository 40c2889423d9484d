/*
 * Reports game analytics events as JSON posts to a remote log service. Each public method parses a
 * JSON string from the game, starts from getInitJsonData (appid plus a context object with device
 * and channel ids), adds event fields and hands the result to send. Static fields hold the
 * activity and the current player id, server id and level, so enterApp must run first to set the
 * activity, and initRoll must run before events that report the player. After a login a timer
 * sends a heartbeat every five minutes with the latest level. Every method catches its own
 * exceptions and only logs them, so bad input drops just that one event.
 */
package net.sy599.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import net.sy599.common.utils.NetSender;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;

public class TalkingDataHelper {
	/**
	 * Set by enterApp and used by send and getDeviceCode, so any reporting method called before
	 * enterApp throws a NullPointerException, which its own catch logs.
	 */
	private static Activity _activity;
	private static String _URL = "http://log.reyun.com";
	private static String _APPID = "YOUR_REYUN_APPID";
	private static String _CHANNEL = "yiwan";
	/**
	 * Filled lazily by getDeviceCode; empty means the id has not been read yet.
	 */
	private static String _deviceCode = "";
	/**
	 * Player id, server id and level are cached from initRoll and later events, and reused by
	 * events and heartbeats that don't carry them; they stay empty until initRoll runs.
	 */
	private static String _who = "";
	private static String _serverid = "";
	private static String _level = "";

	public static void enterApp(Activity act) {
		_activity = act;
		String url = _URL;
		// The stored flag is keyed by app id, so a different app id counts as a fresh install.
		SharedPreferences gameInfo = _activity.getSharedPreferences("myz",
				Context.MODE_PRIVATE);
		try {
			// The default of true makes a missing key count as a first start.
			if (gameInfo.getBoolean("isFirstStart" + _APPID, true)) {
				url += "/receive/rest/install";
				SharedPreferences.Editor editor = gameInfo.edit();
				editor.putBoolean("isFirstStart" + _APPID, false);
				// commit writes synchronously, so the flag is already false when the recursive
				// call below reads it.
				editor.commit();
				JSONObject data = getInitJsonData();
				send(url, data);
				Log.d("sy599", "第一次进去");
				// The recursive call re-reads the now-false flag and takes the startup branch, so
				// a first launch reports both an install and a startup; it recurses at most once.
				enterApp(act);
			} else {
				url += "/receive/rest/startup";
				JSONObject data = getInitJsonData();
				JSONObject jsonObjectSite = data.getJSONObject("context");
				// Startup adds device details to the context object, which is the same instance
				// held inside data.
				jsonObjectSite.put("resolution", GetLoginParam.getResolution(act));
				jsonObjectSite.put("devicetype", GetLoginParam.devicetype(act));
				jsonObjectSite.put("os", GetLoginParam.getOSRelease(act));
				jsonObjectSite.put("op", GetLoginParam.getOP(act));
				jsonObjectSite.put("network", GetLoginParam.getNetwork(act));
				send(url, data);
				Log.d("sy599", "第二次进去");
			}
		} catch (Exception e) {
			Log.d("sy599", "yunce============>enterApp 出错" + e);
		}
	}

	public static void initRoll(String param) {
		String url = _URL;
		try {
			Log.d("sy599", param);
			JSONObject jsonOBJ = new JSONObject(param);
			JSONObject dataOBJ = getInitJsonData();
			JSONObject jsonObjectSite = dataOBJ.getJSONObject("context");
			// Only the last 64 characters are kept; for example, a 70-character id keeps
			// characters 6 to 69.
			_who = jsonOBJ.getString("flatId");
			if (_who.length() > 64)
				_who = _who.substring(_who.length() - 64);
			_serverid = jsonOBJ.getString("serverId");
			dataOBJ.put("who", _who);
			jsonObjectSite.put("serverid", _serverid);
			// An exp of "0" marks a newly created role, which is reported as a registration; any
			// other value is reported as a login.
			if (jsonOBJ.getString("exp").equals("0")) {
				url += "/receive/rest/register";
				// A sex of "1" maps to "m", and any other value maps to "f".
				jsonObjectSite.put("gender", jsonOBJ.getString("sex").equals("1") ? "m" : "f");
				_level = "1";
				// A copy is sent because send runs later on the UI thread, while this same dataOBJ
				// gets a level and is resent as a login below; without the copy the register
				// payload could pick up that change.
				send(url, new JSONObject(dataOBJ.toString()));
			} else {
				url += "/receive/rest/loggedin";
				jsonObjectSite.put("level", jsonOBJ.getString("level"));
				_level = jsonOBJ.getString("level");
				send(url, dataOBJ);
				// sendInLine restarts the heartbeat for this player.
				sendInLine();
			}
			// 新注册的角色也上报一次登录
			if (jsonOBJ.getString("exp").equals("0")) {
				// The URL is rebuilt from _URL because url already holds the register path.
				url =_URL+ "/receive/rest/loggedin";
				jsonObjectSite.put("level", jsonOBJ.getString("level"));
				sendInLine();
				send(url, dataOBJ);
			}

		} catch (Exception e) {
			Log.d("sy599", "talkingdata initRoll error" + e.toString());
		}
	}

	public static void successPay(String param) {
		try {

			Log.d("sy599", param);
			JSONObject jsonOBJ = new JSONObject(param);
			String url =_URL+ "/receive/rest/payment";
			// Payment fields are copied from the caller's keys and the amounts are forwarded as
			// strings without parsing; serverid comes from the payload, and _serverid is not
			// updated.
			JSONObject dataOBJ = getInitJsonData();
			JSONObject jsonObjectSite = dataOBJ.getJSONObject("context");
			dataOBJ.put("who", _who);
			jsonObjectSite.put("transactionid", jsonOBJ.getString("orderId"));
			jsonObjectSite.put("paymenttype", "unknown");
			jsonObjectSite.put("currencytype", "CNY");
			jsonObjectSite.put("currencyamount", jsonOBJ.getString("amount"));
			jsonObjectSite.put("virtualcoinamount", jsonOBJ.getString("yuanbao"));
			jsonObjectSite.put("iapname", jsonOBJ.getString("shangpin"));
			jsonObjectSite.put("iapamount", jsonOBJ.getString("shangpinNum"));
			jsonObjectSite.put("serverid", jsonOBJ.getString("serverId"));
			jsonObjectSite.put("level", jsonOBJ.getString("level"));
			_level = jsonOBJ.getString("level");
			send(url, dataOBJ);
		} catch (Exception e) {
			Log.d("sy599", "talkingdata startPay error");
		}
	}

	public static void addYuanbao(String param) {
		try {
			Log.d("sy599", param);
			String url =_URL+ "/receive/rest/event";
			JSONObject jsonOBJ = new JSONObject(param);
			String name = "addYuanbao";
			JSONObject dataOBJ = getInitJsonData();
			JSONObject jsonObjectSite = dataOBJ.getJSONObject("context");
			// The caller's own object becomes the context after it gains the device and channel
			// ids from the default context. serverid is added last but still reaches the payload,
			// because jsonOBJ is the same instance stored in dataOBJ.
			jsonOBJ.put("deviceid", jsonObjectSite.get("deviceid"));
			jsonOBJ.put("channelid", jsonObjectSite.get("channelid"));
			dataOBJ.put("context", jsonOBJ);
			dataOBJ.put("who", _who);
			dataOBJ.put("what", name);
			jsonOBJ.put("serverid", _serverid);
			send(url, dataOBJ);
		} catch (Exception e) {
			Log.d("sy599", "talkingdata cpEvent error" + e.toString());
		}
	}

	public static void useYuanbao(String param) {
		try {
			Log.d("sy599", param);
			JSONObject jsonOBJ = new JSONObject(param);
			String url = _URL+"/receive/rest/economy";
			JSONObject dataOBJ = getInitJsonData();
			JSONObject jsonObjectSite = dataOBJ.getJSONObject("context");
			dataOBJ.put("who", _who);
			jsonObjectSite.put("itemname", jsonOBJ.getString("reason"));
			jsonObjectSite.put("itemamount", "1");
			// The absolute value of yuanbao is sent, so "-50" gives 50; a non-integer value
			// throws, is logged, and nothing is sent.
			jsonObjectSite.put("itemtotalprice", Math.abs(Integer.parseInt(jsonOBJ.getString("yuanbao"))));
			jsonObjectSite.put("level", jsonOBJ.getString("level"));
			_level = jsonOBJ.getString("level");
			send(url, dataOBJ);
		} catch (Exception e) {
			Log.d("sy599", "talkingdata useYUANBAO error" + e.toString());
		}
	}

	public static void levelup(String level) {
		try {
			// Only stores the level for the next heartbeat; nothing is sent.
			_level = level;
		} catch (Exception e) {
			Log.d("sy599", "=========>level up error");
		}
	}

	public static void onBeginPass(String param) {
		try {
			Log.d("sy599", param);
			JSONObject jsonOBJ = new JSONObject(param);
			String url = _URL+"/receive/rest/quest";
			JSONObject dataOBJ = getInitJsonData();
			JSONObject jsonObjectSite = dataOBJ.getJSONObject("context");
			dataOBJ.put("who", _who);
			jsonObjectSite.put("serverid", _serverid);
			jsonObjectSite.put("questid", jsonOBJ.getString("data"));
			// Status "a" marks the start of a chapter; onEndPass sends "c" and onFailPass sends
			// "f", with the rest of the payload the same.
			jsonObjectSite.put("queststatus", "a");
			jsonObjectSite.put("questtype", "chapter");
			jsonObjectSite.put("level", jsonOBJ.getString("level"));
			_level = jsonOBJ.getString("level");
			send(url, dataOBJ);
		} catch (Exception e) {
			Log.d("sy599", "talkingdata onBegin error" + e.toString());
		}
	}

	public static void onEndPass(String param) {
		try {
			Log.d("sy599", param);
			JSONObject jsonOBJ = new JSONObject(param);
			String url =_URL+ "/receive/rest/quest";
			JSONObject dataOBJ = getInitJsonData();
			JSONObject jsonObjectSite = dataOBJ.getJSONObject("context");
			dataOBJ.put("who", _who);
			jsonObjectSite.put("serverid", _serverid);
			jsonObjectSite.put("questid", jsonOBJ.getString("data"));
			jsonObjectSite.put("queststatus", "c");
			jsonObjectSite.put("questtype", "chapter");
			jsonObjectSite.put("level", jsonOBJ.getString("level"));
			_level = jsonOBJ.getString("level");
			send(url, dataOBJ);
		} catch (Exception e) {
			Log.d("sy599", "talkingdata onBegin error" + e.toString());
		}
	}

	public static void onFailPass(String param) {
		try {
			Log.d("sy599", param);
			JSONObject jsonOBJ = new JSONObject(param);
			String url =_URL+ "/receive/rest/quest";
			JSONObject dataOBJ = getInitJsonData();
			JSONObject jsonObjectSite = dataOBJ.getJSONObject("context");
			dataOBJ.put("who", _who);
			jsonObjectSite.put("serverid", _serverid);
			jsonObjectSite.put("questid", jsonOBJ.getString("data"));
			jsonObjectSite.put("queststatus", "f");
			jsonObjectSite.put("questtype", "chapter");
			jsonObjectSite.put("level", jsonOBJ.getString("level"));
			_level = jsonOBJ.getString("level");
			send(url, dataOBJ);
		} catch (Exception e) {
			Log.d("sy599", "talkingdata onFailPass error" + e.toString());
		}
	}

	public static void cpEvent(String param) {
		try {
			Log.d("sy599", param);
			String url =_URL+ "/receive/rest/event";
			JSONObject jsonOBJ = new JSONObject(param);
			// The layout matches addYuanbao, except the event name comes from eventName in the
			// input.
			String name = jsonOBJ.getString("eventName");
			JSONObject dataOBJ = getInitJsonData();
			JSONObject jsonObjectSite = dataOBJ.getJSONObject("context");
			jsonOBJ.put("deviceid", jsonObjectSite.get("deviceid"));
			jsonOBJ.put("channelid", jsonObjectSite.get("channelid"));
			dataOBJ.put("context", jsonOBJ);
			dataOBJ.put("who", _who);
			dataOBJ.put("what", name);
			jsonOBJ.put("serverid", _serverid);
			send(url, dataOBJ);
		} catch (Exception e) {
			Log.d("sy599", "talkingdata cpEvent error" + e.toString());
		}
	}

	public static void cpUnUserEvent(String param) {
		try {
			Log.d("sy599", param);
			String url =_URL+ "/receive/rest/event";
			JSONObject jsonOBJ = new JSONObject(param);
			String name = jsonOBJ.getString("eventName");
			JSONObject dataOBJ = getInitJsonData();
			JSONObject jsonObjectSite = dataOBJ.getJSONObject("context");
			jsonOBJ.put("deviceid", jsonObjectSite.get("deviceid"));
			jsonOBJ.put("channelid", jsonObjectSite.get("channelid"));
			dataOBJ.put("context", jsonOBJ);
			// A fixed who and a serverid of 0 let this report before initRoll has set a player.
			dataOBJ.put("who", "1000");
			dataOBJ.put("what", name);
			jsonOBJ.put("serverid", 0);
			send(url, dataOBJ);
		} catch (Exception e) {
			Log.d("sy599", "talkingdata cpEvent error" + e.toString());
		}
	}

	public static void guild(String param) {
		try {
			Log.d("sy599", param);
			JSONObject jsonOBJ = new JSONObject(param);
			String url =_URL+ "/receive/rest/quest";
			JSONObject dataOBJ = getInitJsonData();
			JSONObject jsonObjectSite = dataOBJ.getJSONObject("context");
			dataOBJ.put("who", _who);
			jsonObjectSite.put("serverid", _serverid);
			jsonObjectSite.put("questid", jsonOBJ.getString("id"));
			// The status is whatever the caller passes as type, and questtype "new" separates
			// these entries from the chapter quests.
			jsonObjectSite.put("queststatus", jsonOBJ.getString("type"));
			jsonObjectSite.put("questtype", "new");
			jsonObjectSite.put("level", jsonOBJ.getString("level"));
			_level = jsonOBJ.getString("level");
			send(url, dataOBJ);
		} catch (Exception e) {
			Log.d("sy599", "talkingdata onBegin error" + e.toString());
		}
	}

	private static JSONObject getInitJsonData() {
		JSONObject dataOBJ = new JSONObject();
		JSONObject jsonObjectSite = new JSONObject();
		try {
			jsonObjectSite.put("deviceid", getDeviceCode());
			// The default channel is used when AppActivity.cid is empty or "0".
			if (AppActivity.cid.equals("") || AppActivity.cid.equals("0")) {
				jsonObjectSite.put("channelid", _CHANNEL);
			} else {
				jsonObjectSite.put("channelid", AppActivity.cid);
			}
			dataOBJ.put("appid", _APPID);
			dataOBJ.put("context", jsonObjectSite);
		} catch (Exception e) {
			Log.d("sy599", "yunce============>getInitJsonData 出错");
		}
		return dataOBJ;
	}

	private static String getDeviceCode() {
		if (_deviceCode.equals("")) {
			// The id is read once and cached; reading it needs _activity, so enterApp must have
			// run.
			_deviceCode = GetLoginParam.getIMEI(_activity);
		}
		return _deviceCode;
	}

	private static void send(final String url, final JSONObject json) {
		// NetSender is built on the UI thread because its Handler binds to the Looper of the
		// thread that constructs it; the network call itself runs on a thread that NetSender
		// starts.
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NetSender netSender = new NetSender();
				netSender.sendToRemote(url, json);
			}
		});
	}

	// 登陆后定时心跳
	final static Timer timer = new Timer();

	static MyTimerTask task;

	private static void sendInLine() {
		// Cancelling the old task stops its repeats, so only one heartbeat keeps running after a
		// relogin; a cancelled TimerTask can't be scheduled again, so a new one is made.
		if (task != null)
			task.cancel();
		task = new MyTimerTask();
		// Calling run directly sends one heartbeat at once on the calling thread; the timer then
		// repeats it every 300000 ms (5 minutes), starting after a first 5-minute delay.
		task.run();
		timer.schedule(task, 1000 * 60 * 5, 1000 * 60 * 5);
	}

	static class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			try {
				// _who and _level are read at each tick, so a level stored by later events appears
				// in the next heartbeat.
				String _url = _URL+"/receive/rest/heartbeat";
				JSONObject dataOBJ = getInitJsonData();
				JSONObject jsonObjectSite = dataOBJ.getJSONObject("context");
				dataOBJ.put("who", _who);
				jsonObjectSite.put("level", _level);
				send(_url, dataOBJ);
			} catch (Exception e) {

			}

		}
	};

}
