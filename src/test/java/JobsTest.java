/*
 * End-to-end tests that drive the SDK with text commands through session.call. They check the
 * tagged callbacks the game receives as "tag code description extra", the requests the server got,
 * grouped by act, and the static state left behind. Each test covers one job: init, exit, login,
 * pay, lost orders, role reports, session expiry, crash reporting and a login task driven
 * directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.channel.AppConfig;
import app.channel.ApiRequest;
import app.crash.CrashReporter;
import app.login.task.CallbackLoginTask;
import app.login.task.LoginTask;
import app.retry.queue.RetryQueue;
import app.account.store.ResponseCallback;

import android.content.pm.ActivityInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** One test a job, each driven as the example drives it. */
public class JobsTest extends SdkTest {
	/**
	 * The role payload for the report command; its game_role_name must arrive unchanged inside the
	 * sent item's data.
	 */
	public static final String ROLE = "{\"game_role_name\":\"Ann\",\"game_role_id\":\"r1\",\"game_region\":\"East\","
			+ "\"game_region_id\":\"e1\",\"game_role_level\":\"7\",\"game_vip\":\"2\"}";

	@Test
	public void initKeepsTheSettingsAndInstallsTheCrashReporter() throws Exception {
		start("1001");
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// The command gives the app id, key and orientation; the app id is kept as the string
		// pmid, and PORTRAIT maps to the portrait screen orientation.
		session.call("init 10001 KEY PORTRAIT");
		assertEquals(Arrays.asList("init 0 Init succeeded"), session.callbacks);
		assertEquals("10001", AppConfig.Config.settings.pmid);
		assertTrue(AppConfig.Config.settings.isEnabled());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, AppConfig.screenOrientation);
		// The reporter must become the default handler and keep the previous one, so that an
		// uncaught exception can still be handed on after it is reported.
		assertSame(CrashReporter.instance, Thread.getDefaultUncaughtExceptionHandler());
		assertSame(previous, CrashReporter.instance.defaultHandler);
		assertSame(session.game.getApplicationContext(), CrashReporter.instance.context);
	}

	@Test
	public void exitReachesTheGame() throws Exception {
		start("1001", "init 10001 KEY LANDSCAPE", "exit");
		// Index 1 because init's callback comes first; exit carries no text, so its description
		// prints as null.
		assertEquals("exit 0 null", session.callbacks.get(1));
	}

	@Test
	public void loginReturnsTheAccountThatTheServerIssued() throws Exception {
		start("1001", "init 10001 KEY LANDSCAPE", "login");
		assertEquals("login 0 Login succeeded", session.callbacks.get(1));
		String token = session.sdk.getLoginAccessToken();
		// The account id must be what the server stored for the issued token, and the uid is that
		// id with a u prefix.
		assertEquals(session.server.sessions.get(token), session.sdk.getAccountId());
		assertEquals("u" + session.sdk.getAccountId(), session.sdk.getLoginUid());
		// One act-2 request shows that the account check ran only once.
		assertEquals(1, received(2).size());
		assertEquals(1, session.screens.size());
	}

	@Test
	public void payEndsUnpaidWithTheOrder() throws Exception {
		start("1001", "init 10001 KEY LANDSCAPE", "login",
				"pay {\"cooperatorOrderSerial\":\"  A1 \",\"productId\":\"gem_10\",\"extInfo\":\"x\"}");
		// The serial is trimmed from "  A1 " to A1, both in the callback's order JSON and in the
		// sent params; an unpaid answer gives -31 with "Payment failed".
		assertEquals("pay -31 Payment failed {\"cooperatorOrderSerial\":\"A1\",\"productId\":\"gem_10\",\"extInfo\":\"x\"}",
				session.callbacks.get(2));
		assertEquals("A1", received(4).get(0).getJSONObject("params").getString("cooperatorOrderSerial"));
		// An order without a serial produces no callback and no second pay request, so the counts
		// stay at 3 and 1.
		session.call("pay {\"productId\":\"gem_10\",\"extInfo\":\"x\"}");
		assertEquals(3, session.callbacks.size());
		assertEquals(1, received(4).size());
	}

	@Test
	public void lostOrdersBringBackAPaidOrder() throws Exception {
		start("1001", "init 10001 KEY LANDSCAPE", "login", "lostorders");
		// With nothing paid yet, lostorders adds no callback.
		assertEquals(2, session.callbacks.size());
		// Once the server reports payment, the paid order comes back from a later lostorders,
		// tagged lostorder with code 0 and the same JSON.
		session.server.paid = true;
		session.call("pay {\"cooperatorOrderSerial\":\"B2\",\"productId\":\"gem_20\",\"extInfo\":\"y\"}");
		assertTrue(session.callbacks.get(2).startsWith("pay 0 Payment succeeded"));
		session.call("lostorders");
		assertEquals("lostorder 0 Payment succeeded {\"cooperatorOrderSerial\":\"B2\",\"productId\":\"gem_20\",\"extInfo\":\"y\"}",
				session.callbacks.get(3));
	}

	@Test
	public void gameDataReachesTheServerWithChannelAndOaid() throws Exception {
		// The oaid command runs before report, so the identifier goes with the item; the trailing
		// true becomes the upgrade flag.
		start("1001", "init 10001 KEY LANDSCAPE", "oaid OAID-1", "login", "report " + ROLE + " true");
		JSONObject item = session.server.reports.get(0);
		assertEquals(2, item.getInt("type"));
		assertEquals("Ann", item.getJSONObject("data").getString("game_role_name"));
		assertTrue(item.getJSONObject("data").getBoolean("upgrade"));
		assertEquals("1001", item.getString("channel"));
		assertEquals("OAID-1", item.getString("oaid"));
		// After flushAll and settle, a second item with type 1 reaches the server.
		RetryQueue.flushAll();
		session.settle();
		assertEquals(1, session.server.reports.get(1).getInt("type"));
	}

	@Test
	public void anExpiredSessionIsDroppedAndTheGameToldOnce() throws Exception {
		// After expire, neither report nor lostorders adds a callback: the game gets one session
		// message, and the account id is cleared.
		start("1001", "init 10001 KEY LANDSCAPE", "login", "session", "expire", "report " + ROLE + " false", "lostorders");
		assertEquals(Arrays.asList("init 0 Init succeeded", "login 0 Login succeeded",
				"session 0 Session expired, please log in again"), session.callbacks);
		assertEquals(null, session.sdk.getAccountId());
	}

	@Test
	public void anUncaughtExceptionIsReportedOnceThenHandedOn() throws Exception {
		start("1001", "init 10001 KEY LANDSCAPE", "crash");
		// The crash goes out as act 3 with one item of type 54 whose Log starts with the exception
		// text; the printed line shows that the previous handler ran afterwards.
		JSONObject item = received(3).get(0).getJSONObject("params").getJSONArray("items").getJSONObject(0);
		assertEquals(54, item.getInt("type"));
		assertTrue(item.getJSONObject("data").getString("Log").startsWith("java.lang.IllegalStateException: crash on a game thread"));
		assertTrue(printed.toString().contains("crash reached the previous handler"));
	}

	@Test
	public void callbackLoginTaskSendsItsRequestAndHandsOnTheAnswer() throws Exception {
		start("1001");
		final List<String> answers = new ArrayList<String>();
		ApiRequest<JSONObject> request = new ApiRequest<JSONObject>(session.game, 2);
		new LoginTask(session.game, new CallbackLoginTask<JSONObject>(session.game, request, new ResponseCallback<JSONObject>() {
			public void onSuccess(JSONObject result) {
				answers.add("success");
			}

			public void onFailure(int code, String message, JSONObject result) {
				answers.add(code + " " + message);
			}
		})).start();
		session.settle();
		// The failure answer, code 1001 with its message, reaches onFailure and not onSuccess.
		assertEquals(Arrays.asList("1001 session invalid"), answers);
	}
}
