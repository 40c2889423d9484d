/*
 * Calls TalkingDataHelper's static report methods with the JSON strings the game passes and waits
 * until ReportServer has received reports of a given kind. It then checks the fields that each
 * report carries. StartedApp has already launched the app and waited for the first startup report
 * before every test.
 */
package net.sy599.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sy599.StartedApp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import stubs.AppStart;

public class TalkingDataHelperTest extends StartedApp {

	/**
	 * The shared role has a nonzero exp and no sex field; the role in aNewRoleRegistersAndLogsIn
	 * has exp 0 and a sex, and that one yields a register report.
	 */
	private static final String ROLE = "{\"flatId\":\"u1\",\"serverId\":\"3\",\"exp\":\"40\",\"level\":\"4\"}";

	@Test
	public void firstStartPostsInstallAndStartupWithTheDeviceAndALaterStartOnlyStartup() throws Exception {
		// The install report comes from the first launch, whose startup report startApp has
		// already waited for.
		assertEquals("YOUR_REYUN_APPID", await("install", 1).get(0).getString("appid"));
		JSONObject device = server.received("startup").get(0).getJSONObject("context");
		// This is the device id that AppStart.launch sets on the shadowed TelephonyManager.
		assertEquals("860000000000001", device.getString("deviceid"));
		assertEquals("yiwan", device.getString("channelid"));
		assertTrue(device.getString("resolution").matches("\\d+\\*\\d+"));
		assertEquals(Build.MODEL, device.getString("devicetype"));
		assertEquals(Build.VERSION.RELEASE, device.getString("os"));
		// The carrier name is empty because none is set on the shadowed TelephonyManager.
		assertEquals("", device.getString("op"));
		// The default shadowed network is not Wi-Fi, so getNetwork reports "mobile".
		assertEquals("mobile", device.getString("network"));

		// A second launch in the same process brings a second startup report, but the install
		// count stays at 1.
		AppStart.launch();
		await("startup", 2);
		assertEquals(1, server.received("install").size());
	}

	@Test
	public void loginPostsLoggedinAndHeartbeatsWithTheLevelThatLevelupSets() throws Exception {
		// The flatId has 7 + 60 + 4 = 71 characters; the who field must be substring(7), the last
		// 64 characters.
		String flatId = "x234567" + "0123456789".repeat(6) + "abcd";
		TalkingDataHelper.initRoll(ROLE.replace("u1", flatId));
		JSONObject loggedin = await("loggedin", 1).get(0);
		assertEquals(flatId.substring(7), loggedin.getString("who"));
		assertEquals("3", loggedin.getJSONObject("context").getString("serverid"));
		assertEquals("4", await("heartbeat", 1).get(0).getJSONObject("context").getString("level"));

		TalkingDataHelper.levelup("5");
		// Runs the timer task directly instead of waiting five minutes; the second heartbeat must
		// carry level 5, set by levelup, and the same who.
		new TalkingDataHelper.MyTimerTask().run(); // the five-minute tick
		assertEquals("5", await("heartbeat", 2).get(1).getJSONObject("context").getString("level"));
		assertEquals(flatId.substring(7), server.received("heartbeat").get(1).getString("who"));
	}

	@Test
	public void aNewRoleRegistersAndLogsIn() throws Exception {
		TalkingDataHelper.initRoll("{\"flatId\":\"u2\",\"serverId\":\"3\",\"exp\":\"0\",\"sex\":\"1\",\"level\":\"1\"}");
		// sex "1" is reported as gender "m".
		assertEquals("m", await("register", 1).get(0).getJSONObject("context").getString("gender"));
		assertEquals("u2", await("loggedin", 1).get(0).getString("who"));
		await("heartbeat", 1);
	}

	@Test
	public void paymentIsReported() throws Exception {
		// orderId, amount, yuanbao and shangpin come back as transactionid, currencyamount,
		// virtualcoinamount and iapname.
		TalkingDataHelper.successPay("{\"orderId\":\"o1\",\"amount\":\"6\",\"yuanbao\":\"60\",\"shangpin\":\"p60\","
				+ "\"shangpinNum\":\"1\",\"serverId\":\"3\",\"level\":\"7\"}");
		JSONObject payment = await("payment", 1).get(0).getJSONObject("context");
		assertEquals("o1", payment.getString("transactionid"));
		assertEquals("6", payment.getString("currencyamount"));
		assertEquals("60", payment.getString("virtualcoinamount"));
		assertEquals("p60", payment.getString("iapname"));
		assertEquals("7", payment.getString("level"));
	}

	@Test
	public void currencyGainIsAnEventAndSpendingIsEconomyWithTheAbsolutePrice() throws Exception {
		TalkingDataHelper.initRoll(ROLE);
		// addYuanbao is posted as an event named addYuanbao, with serverid taken from the role set
		// by initRoll.
		TalkingDataHelper.addYuanbao("{\"num\":\"60\"}");
		TalkingDataHelper.useYuanbao("{\"reason\":\"shop\",\"yuanbao\":\"-20\",\"level\":\"4\"}");
		JSONObject event = await("event", 1).get(0);
		assertEquals("addYuanbao", event.getString("what"));
		assertEquals("60", event.getJSONObject("context").getString("num"));
		assertEquals("3", event.getJSONObject("context").getString("serverid"));
		JSONObject economy = await("economy", 1).get(0).getJSONObject("context");
		assertEquals("shop", economy.getString("itemname"));
		// A yuanbao of "-20" is reported as the int 20.
		assertEquals(20, economy.getInt("itemtotalprice"));
	}

	@Test
	public void questsAndTheGuideAreReported() throws Exception {
		String pass = "{\"data\":\"1-1\",\"level\":\"4\"}";
		TalkingDataHelper.onBeginPass(pass);
		TalkingDataHelper.onEndPass(pass);
		TalkingDataHelper.onFailPass(pass);
		TalkingDataHelper.guild("{\"id\":\"g1\",\"type\":\"c\",\"level\":\"4\"}");
		Set<String> quests = new HashSet<>();
		// begin, end and fail each give a chapter quest with status a, c and f, and guild gives
		// type new with its own id and type; a Set is used because the order of the four reports
		// is not fixed.
		for (JSONObject quest : await("quest", 4)) {
			JSONObject context = quest.getJSONObject("context");
			quests.add(context.getString("questtype") + " " + context.getString("questid") + " " + context.getString("queststatus"));
		}
		assertEquals(Set.of("chapter 1-1 a", "chapter 1-1 c", "chapter 1-1 f", "new g1 c"), quests);
	}

	@Test
	public void customEventsGoForTheRoleOrBeforeLogin() throws Exception {
		TalkingDataHelper.initRoll(ROLE);
		TalkingDataHelper.cpEvent("{\"eventName\":\"shop\"}");
		TalkingDataHelper.cpUnUserEvent("{\"eventName\":\"loading\"}");
		for (JSONObject event : await("event", 2)) {
			boolean role = event.getString("what").equals("shop");
			// cpEvent reports for the role (who u1, serverid 3); cpUnUserEvent uses who "1000" and
			// serverid "0".
			assertEquals(role ? "u1" : "1000", event.getString("who"));
			assertEquals(role ? "3" : "0", event.getJSONObject("context").getString("serverid"));
		}
	}

	@Test
	public void aFailedReportIsTriedThreeTimesInAll() throws Exception {
		// The JVM's HTTP proxy still points at the closed port, so each post fails with
		// ConnectException.
		server.stop(); // nothing listens on the proxy's port now
		TalkingDataHelper.cpUnUserEvent("{\"eventName\":\"loading\"}");
		// The test waits for three failures, then idles up to ten more seconds to show that no
		// fourth attempt comes.
		assertTrue(AppStart.idleUntil(() -> failures() == 3));
		AppStart.idleUntil(() -> failures() > 3);
		assertEquals(3, failures());
	}

	@Test
	public void aReportWithBadJsonIsLoggedAndNotPosted() throws Exception {
		// Text that is not JSON, and a payment holding only orderId, are both logged under tag
		// sy599 and post nothing.
		TalkingDataHelper.useYuanbao("not json");
		TalkingDataHelper.successPay("{\"orderId\":\"o2\"}");
		TalkingDataHelper.cpUnUserEvent("{\"eventName\":\"loading\"}");
		// Waiting for the later event gives the two earlier calls time to have posted.
		await("event", 1);
		assertTrue(server.received("economy").isEmpty() && server.received("payment").isEmpty());
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("sy599");
		assertTrue(logs.stream().anyMatch(log -> log.msg.startsWith("talkingdata useYUANBAO error")));
		assertTrue(logs.stream().anyMatch(log -> log.msg.equals("talkingdata startPay error")));
	}

	private static long failures() {
		// Counts the sy599 log lines that mention ConnectException, one for each failed attempt.
		return ShadowLog.getLogsForTag("sy599").stream().filter(log -> log.msg.contains("ConnectException")).count();
	}
}
