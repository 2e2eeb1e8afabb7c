/*
 * Gives Robolectric tests a fresh SDK state: before each test the SDK's static fields are reset as
 * a new process has them, start builds a GameSession that prints into printed and feeds it lines,
 * received filters the server's requests by act, and the server is stopped afterwards.
 */
import app.channel.AppConfig;
import app.crash.PreferenceStore;
import app.retry.queue.RetryQueue;
import sdk.lib.game.core.session.SessionHolder;

import android.os.SystemClock;

import com.baidu.game.unisdk.AssistActivity;
import com.baidu.game.unisdk.LoginActivity;
import com.baidu.game.unisdk.UniSDK;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts each test with the SDK's process-wide state as a new process has it. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
	public final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	public GameSession session;

	@Before
	public void freshProcess() {
		AppConfig.Config.settings = new AppConfig();
		SessionHolder.current = null;
		PreferenceStore.instance = null;
		LoginActivity.sLoginActivityCount = 0;
		AssistActivity.pendingRequest = null;
		UniSDK.sessionInvalidListener = null;
		UniSDK.oaid = null;
		RetryQueue.InstanceHolder.INSTANCE.swapPending();
		RetryQueue.InstanceHolder.INSTANCE.lastRunTime = SystemClock.elapsedRealtime();
	}

	@After
	public void stopServer() {
		// Session stays null when a test never calls start.
		if (session != null) {
			session.server.stop();
		}
	}

	public GameSession start(String channel, String... lines) throws Exception {
		// Autoflush puts output in printed as soon as it is written.
		session = new GameSession(new PrintStream(printed, true), channel);
		for (String line : lines) {
			session.call(line);
		}
		return session;
	}

	public List<JSONObject> received(int act) {
		// Streaming iterates the synchronized list, so the lock is held here, as server threads
		// may add requests meanwhile.
		synchronized (session.server.received) {
			return session.server.received.stream().filter(r -> r.optInt("act") == act).collect(Collectors.toList());
		}
	}
}
