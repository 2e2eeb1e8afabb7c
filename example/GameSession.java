import static org.robolectric.Shadows.shadowOf;

import app.channel.AppConfig;
import app.channel.NetworkSession;
import app.retry.queue.RetryQueue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.baidu.game.unity.UnityAndroidGameSDK;

import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Unity game's part, under Robolectric: it starts the server stand-in, opens a game activity,
 * creates UnityAndroidGameSDK and makes one call a line, printing every callback that the game's
 * listener receives. Where Android would act (starting an activity, handing its result back,
 * running the main looper until the work a line started has settled), it does so.
 */
public class GameSession {
	public final GameServer server;
	public final Activity game;
	public final UnityAndroidGameSDK sdk;
	public final PrintStream out;
	/** Each callback as "tag code desc data". */
	public final List<String> callbacks = new ArrayList<String>();
	public final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
	public final List<Intent> screenIntents = new ArrayList<Intent>();

	public GameSession(PrintStream out, String channel) throws Exception {
		this.out = out;
		server = new GameServer();
		AppConfig.serverUrl = server.url();
		if (channel != null) {
			installStamped("channel=" + channel);
		}
		// The runtime's handler, which here prints the crash instead of ending the process.
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> out.println("crash reached the previous handler: " + error));
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		screens.add(controller);
		screenIntents.add(null);
		game = controller.get();
		sdk = new UnityAndroidGameSDK(game);
		sdk.setBDUniSDKOnResponseListener((tag, code, desc, data) -> {
			String line = tag + " " + code + " " + desc + (data == null ? "" : " " + data);
			callbacks.add(line);
			out.println("callback " + line);
		});
	}

	/** The installer's part: the app's APK becomes a copy whose zip comment carries the stamp. */
	public static void installStamped(String stamp) throws Exception {
		android.content.pm.ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
		byte[] apk = Files.readAllBytes(new File(info.sourceDir).toPath());
		byte[] comment = stamp.getBytes(StandardCharsets.UTF_8);
		ByteBuffer stamped = ByteBuffer.allocate(apk.length + comment.length).order(ByteOrder.LITTLE_ENDIAN);
		stamped.put(apk).putShort(apk.length - 2, (short) comment.length).put(comment);
		File copy = File.createTempFile("stamped", ".apk");
		copy.deleteOnExit();
		Files.write(copy.toPath(), stamped.array());
		info.sourceDir = copy.getPath();
	}

	public void call(String line) throws Exception {
		String[] words = line.trim().split("\\s+", 2);
		String rest = words.length > 1 ? words[1] : "";
		switch (words[0]) {
			case "init":
				String[] args = rest.split("\\s+");
				sdk.initBDGameSDK(game, Long.parseLong(args[0]), args[1], args[2]);
				break;
			case "login":
				sdk.Login(game);
				break;
			case "pay":
				sdk.pay(game, rest);
				break;
			case "lostorders":
				sdk.dealLostOrder(game);
				break;
			case "report":
				int split = rest.lastIndexOf(' ');
				sdk.reportGameData(game, rest.substring(0, split), Boolean.parseBoolean(rest.substring(split + 1)));
				break;
			case "session":
				sdk.setSessionInvalidListener();
				break;
			case "oaid":
				sdk.setOAID(rest);
				break;
			case "account":
				out.println("account " + sdk.getAccountId() + " uid " + sdk.getLoginUid() + " token " + sdk.getLoginAccessToken());
				break;
			case "exit":
				sdk.exitGame(game);
				break;
			case "crash":
				// In the system's thread group, as on Android: the launcher's groups keep what they catch.
				ThreadGroup group = Thread.currentThread().getThreadGroup();
				while (group.getParent() != null) {
					group = group.getParent();
				}
				Thread thread = new Thread(group, () -> {
					throw new IllegalStateException("crash on a game thread");
				}, "game-thread");
				thread.start();
				thread.join();
				break;
			case "expire":
				server.expire();
				break;
			case "server":
				synchronized (server.received) {
					server.received.forEach(request -> out.println("server received " + request));
				}
				break;
			default:
				out.println("unknown call: " + line);
		}
		settle();
	}

	/** Runs the main looper, starts the activities asked for and hands back results, until all is still. */
	public void settle() throws Exception {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		for (int quiet = 0, round = 0; quiet < 3 && round < 3000; round++) {
			main.idle();
			boolean moved = startNext() | finishDone();
			boolean working = busy(NetworkSession.executor) || busy(RetryQueue.InstanceHolder.INSTANCE.executor);
			if (!moved && !working && !main.getNextScheduledTaskTime().isZero()) {
				main.runToNextTask();
				moved = true;
			}
			quiet = moved || working ? 0 : quiet + 1;
			Thread.sleep(5);
		}
	}

	public static boolean busy(Object executor) {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
		return pool.getCompletedTaskCount() != pool.getTaskCount();
	}

	@SuppressWarnings("unchecked")
	public boolean startNext() throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null) {
			return false;
		}
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		screens.add(Robolectric.buildActivity(type, intent).setup());
		screenIntents.add(intent);
		return true;
	}

	/** Ends the finished screens, handing each result to the screen that started it. */
	public boolean finishDone() {
		for (int i = screens.size() - 1; i > 0; i--) {
			Activity screen = screens.get(i).get();
			if (screen.isFinishing()) {
				Activity caller = screens.get(i - 1).get();
				if (caller != game) {
					shadowOf(caller).receiveResult(screenIntents.get(i), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
				}
				screens.remove(i).pause().stop().destroy();
				screenIntents.remove(i);
				return true;
			}
		}
		return false;
	}
}
