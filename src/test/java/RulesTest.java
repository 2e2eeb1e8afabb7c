/*
 * Tests the branches that the jobs rest on: login retry limits, a failed account check, cancelling
 * login screens, controller reloads and the order in which results are handled, the loading
 * dialog's show count, the retry queue's timing and attempt limit, crash report throttling, and
 * the channel read from the APK stamp. ScriptedServer varies the server's answers; script stops
 * the session's server and points AppConfig.serverUrl at the new one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.channel.AppConfig;
import app.channel.ChannelManager;
import app.loading.LoadingDialog;
import app.login.task.LoginCallback;
import app.login.task.LoginTask;
import app.retry.queue.ReportItem;
import app.retry.queue.RetryQueue;
import sdk.lib.game.controller.BaseController;
import sdk.lib.game.controller.ControllerManager;
import sdk.lib.game.core.session.SessionHolder;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.game.unisdk.LoginActivity;

import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends SdkTest {

	/** A server that answers each act from a script, and the stand-in's answer once that runs out. */
	public static class ScriptedServer extends GameServer {
		/**
		 * Each entry is "act json"; the first entry matching a request's act is used once and then
		 * removed, so repeated entries answer successive requests.
		 */
		public final List<String> script = new ArrayList<String>();

		public ScriptedServer(String... answers) throws Exception {
			script.addAll(Arrays.asList(answers));
		}

		@Override
		public synchronized JSONObject answer(JSONObject request) throws Exception {
			for (Iterator<String> it = script.iterator(); it.hasNext();) {
				// A split limit of 2 keeps the spaces inside the JSON: "1 {...}" gives act 1 and
				// the JSON text.
				String[] entry = it.next().split(" ", 2);
				if (Integer.parseInt(entry[0]) == request.getInt("act")) {
					it.remove();
					return new JSONObject(entry[1]);
				}
			}
			// With no entry left for this act, GameServer's own answer is used.
			return super.answer(request);
		}
	}

	/**
	 * The "code message" pairs seen by loginWithRetry's failure callback.
	 */
	public List<String> failures = new ArrayList<String>();

	public ScriptedServer script(String... answers) throws Exception {
		// The old server is stopped first; requests reach the new one only because serverUrl is
		// replaced.
		session.server.stop();
		ScriptedServer server = new ScriptedServer(answers);
		AppConfig.serverUrl = server.url();
		return server;
	}

	public boolean loginWithRetry(ScriptedServer server) {
		LoginTask task = new LoginTask(session.game, new LoginCallback(session.game) {
			public void onFailure(Context context, int code, String message) {
				failures.add(code + " " + message);
			}
		});
		// Returns whether the login got through; the main looper is then idled so that posted
		// callbacks run before the server stops.
		boolean done = task.loginWithRetry();
		shadowOf(Looper.getMainLooper()).idle();
		server.stop();
		return done;
	}

	@Test
	public void loginRetriesWhileTheServerSaysSoAndAtMostFourTimes() throws Exception {
		start("1001", "init 10001 KEY LANDSCAPE");
		// Code 5 with success true makes the task retry; three busy answers and then GameServer's
		// own answer give four requests and success.
		String busy = "1 {\"code\":5,\"msg\":\"busy\",\"success\":true}";
		ScriptedServer server = script(busy, busy, busy);
		assertTrue(loginWithRetry(server));
		assertEquals(4, server.received.size());
		assertEquals(0, failures.size());

		// Five busy answers hit the limit: four requests, then a failure with the last code and
		// message, and the fifth entry is never used.
		server = script(busy, busy, busy, busy, busy);
		assertFalse(loginWithRetry(server));
		assertEquals(4, server.received.size());
		assertEquals(Arrays.asList("5 busy"), failures);

		failures.clear();
		// success false ends the login at once, after one request and with no retry.
		server = script("1 {\"code\":6,\"msg\":\"refused\",\"success\":false}");
		assertFalse(loginWithRetry(server));
		assertEquals(1, server.received.size());
		assertEquals(Arrays.asList("6 refused"), failures);
	}

	@Test
	public void aFailedAccountCheckEndsTheLoginWithItsCodeAndMessage() throws Exception {
		start("1001", "init 10001 KEY LANDSCAPE");
		// An act-2 answer with code 7 ends the login with that code and message and leaves no
		// account id.
		ScriptedServer server = script("2 {\"code\":7,\"msg\":\"account locked\"}");
		session.call("login");
		server.stop();
		assertEquals("login 7 account locked", session.callbacks.get(1));
		assertEquals(null, session.sdk.getAccountId());
	}

	/** Settings enabled without a pmid: the login screen waits, as it does for a slow server. */
	public LoginActivity waitingLoginScreen() {
		// Each screen is kept in waiting so that endWaitingAnimations can stop its panel animation
		// after the test.
		AppConfig.Config.settings.enabled = true;
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		waiting.add(screen);
		return screen;
	}

	public final List<LoginActivity> waiting = new ArrayList<LoginActivity>();

	@After
	public void endWaitingAnimations() {
		for (LoginActivity screen : waiting) {
			// The panel is checked for null before its animation is stopped.
			if (LoginActivity.getLoginPanel(screen) != null) {
				LoginActivity.getLoginPanel(screen).stopped = true;
			}
		}
	}

	@Test
	public void backOrASecondLoginScreenCancels() throws Exception {
		start("1001");
		LoginActivity first = waitingLoginScreen();
		LoginActivity second = waitingLoginScreen();
		// A second login screen finishes at once while the first stays; after back on the first,
		// both carry code -1002 and "Login cancelled".
		assertTrue(second.isFinishing());
		assertFalse(first.isFinishing());
		first.onBackPressed();
		for (LoginActivity screen : Arrays.asList(first, second)) {
			Intent result = shadowOf(screen).getResultIntent();
			assertEquals(-1002, result.getIntExtra("intent_key_callback_result_code", 0));
			assertEquals("Login cancelled", result.getStringExtra("intent_key_callback_result_desc"));
		}
	}

	public static class Recorder extends BaseController {
		public final List<String> log;
		public final String name;

		public Recorder(ControllerManager manager, String name, List<String> log) {
			super(manager);
			this.name = name;
			this.log = log;
		}

		public View createView(LayoutInflater inflater, ViewGroup container) {
			return new View(getContext());
		}

		public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
			log.add(name);
			// Only the controller named bottom consumes results, so the log records which
			// controllers were asked and in what order.
			return name.equals("bottom");
		}
	}

	@Test
	public void onlyTheTopControllerReloadsAndResultsGoFromTheTopDown() throws Exception {
		start("1001");
		LoginActivity screen = waitingLoginScreen();
		ControllerManager manager = screen.getController();
		List<String> log = new ArrayList<String>();
		// The screen's panel already sits at index 0, so bottom and top land at indexes 1 and 2.
		manager.startRequest(new Recorder(manager, "bottom", log), null);
		manager.startRequest(new Recorder(manager, "top", log), null);
		View panel = manager.controllers.get(0).view;
		View top = manager.controllers.get(2).view;
		// A configuration change rebuilds only the top view: the panel keeps its instance, and the
		// new top view is visible.
		screen.onConfigurationChanged(new Configuration());
		assertSame(panel, manager.controllers.get(0).view);
		assertNotSame(top, manager.controllers.get(2).view);
		assertEquals(View.VISIBLE, manager.controllers.get(2).view.getVisibility());
		// Results go from the top down: top declines and bottom consumes, so the log reads top,
		// then bottom.
		screen.onActivityResult(1, 0, null);
		assertEquals(Arrays.asList("top", "bottom"), log);
	}

	@Test
	public void theLoadingDialogShowsUntilEveryShowIsReleased() throws Exception {
		start("1001");
		LoadingDialog dialog = new LoadingDialog(session.game);
		// Two shows need two releases: after one release the dialog still shows the latest
		// message, a third release does nothing, and a new show brings back the default text.
		dialog.showMessage(null);
		dialog.showMessage("Paying");
		dialog.release();
		assertTrue(dialog.isShowing());
		assertEquals("Paying", dialog.messageView.getText().toString());
		dialog.release();
		assertFalse(dialog.isShowing());
		dialog.release();
		dialog.showMessage(null);
		assertTrue(dialog.isShowing());
		assertEquals("Loading…", dialog.messageView.getText().toString());
	}

	/** Lets the given time pass on the main looper, then waits for the sends it started. */
	public void sendsAfter(RetryQueue queue, Duration time) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(time);
		// Idle on three checks running, since a task just taken from the queue looks done for a moment.
		for (int quiet = 0, wait = 0; quiet < 3 && wait < 1000; wait++) {
			Thread.sleep(5);
			quiet = GameSession.busy(queue.executor) ? 0 : quiet + 1;
		}
	}

	@Test
	public void theRetryQueueWaitsForAnAccountAndSendsABatchAtMostFourTimes() throws Exception {
		start("1001", "init 10001 KEY LANDSCAPE");
		RetryQueue queue = RetryQueue.InstanceHolder.INSTANCE;
		// Without an account the record stays in pending, and nothing is sent as act 3.
		RetryQueue.submitRecord(session.game, ReportItem.create(2));
		session.settle();
		assertEquals(0, received(3).size());
		assertEquals(1, queue.pending.size());

		String refused = "3 {\"code\":9,\"msg\":\"full\"}";
		ScriptedServer server = script(refused, refused, refused, refused, refused);
		// Setting an account lets the queue send, and the script refuses every act-3 request with
		// code 9.
		AppConfig.Config.settings.account = new SessionHolder("1", "u1", null);
		// Items wait in a queue with a run scheduled, unless the last run is 25 s old.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
		RetryQueue.submitRecord(session.game, ReportItem.create(2));
		// The first send goes at once and the second only after a full second: none at 999 ms, one
		// more at 1000 ms.
		sendsAfter(queue, Duration.ZERO);
		assertEquals(1, server.received.size());
		sendsAfter(queue, Duration.ofMillis(999));
		assertEquals(1, server.received.size());
		sendsAfter(queue, Duration.ofMillis(1));
		assertEquals(2, server.received.size());
		session.settle();
		// Settling lets the remaining attempts run: four sends in all, the last one carrying both
		// queued items.
		assertEquals(4, server.received.size());
		assertEquals(2, server.received.get(3).getJSONObject("params").getJSONArray("items").length());
		server.stop();
	}

	@Test
	public void noCrashReportFromTheDefaultChannelOrWithinEightSeconds() throws Exception {
		// A null channel sends no crash report; with a channel, two crashes within eight seconds
		// give one report.
		start(null, "init 10001 KEY LANDSCAPE", "crash");
		assertEquals(0, received(3).size());
		session.server.stop();

		start("1001", "init 10001 KEY LANDSCAPE", "crash", "crash");
		assertEquals(1, received(3).size());
		// split with -1 keeps trailing empty pieces, so the count of pieces minus one counts the
		// occurrences: one from the first run and two from the second.
		assertEquals(3, printed.toString().split("crash reached the previous handler", -1).length - 1);
	}

	@Test
	public void theChannelComesFromTheApkStampAndIsKept() throws Exception {
		start(null);
		ChannelManager manager = new ChannelManager();
		manager.loadChannel(session.game);
		// Without a stamp the channel is 90001; after installStamped, the channel and the sub
		// extra come from the stamp text, and the channel is written to the file bdp_channel.
		assertEquals("90001", manager.getChannel());
		GameSession.installStamped("channel=2024\nsub=7");
		manager.loadChannel(session.game);
		assertEquals("2024", manager.getChannel());
		assertEquals("7", manager.getApkExtra(session.game, "sub"));
		FileInputStream kept = session.game.openFileInput("bdp_channel");
		assertEquals("2024", new String(kept.readAllBytes(), "utf-8"));
		kept.close();
	}
}
