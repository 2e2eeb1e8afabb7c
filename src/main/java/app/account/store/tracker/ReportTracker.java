/*
 * Tallies timed-out requests per act in one shared map and logs a warning for each one.
 */
package app.account.store.tracker;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/** Counts the requests that timed out, by act. */
public class ReportTracker {
	public static final ReportTracker INSTANCE = new ReportTracker();

	public final Map<Integer, Integer> timeouts = new HashMap<Integer, Integer>();

	public synchronized void reportTimeout(int act, String url) {
		// An act not seen before starts at 1, and a second timeout makes it 2.
		Integer count = timeouts.get(act);
		timeouts.put(act, count == null ? 1 : count + 1);
		Log.w("ReportTracker", "timeout act " + act + " at " + url);
	}
}
