import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: reads the calls that the game's Unity scripts make, one a line from standard input,
 * and prints what the game's listener receives. Runs under Robolectric, which stands in for Android.
 *   mvn -q test-compile exec:java < calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(GameExample.class);
		result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		GameSession session = new GameSession(System.out, "1001");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (!line.isBlank()) {
				System.out.println("> " + line);
				session.call(line);
			}
		}
		session.server.stop();
	}
}
