/*
 * Lazily creates one shared wrapper around the private bdp_preferences file. It keeps the first
 * caller's application context, so contexts passed in later are ignored.
 */
package app.crash;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's own preferences file. */
public class PreferenceStore {
	public static PreferenceStore instance;

	public SharedPreferences preferences;

	public PreferenceStore(Context context) {
		preferences = context.getSharedPreferences("bdp_preferences", Context.MODE_PRIVATE);
	}

	public static synchronized PreferenceStore getInstance(Context context) {
		if (instance == null) {
			instance = new PreferenceStore(context.getApplicationContext());
		}
		return instance;
	}
}
