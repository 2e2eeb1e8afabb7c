/*
 * Forwards session results under the session tag, with no extra data.
 */
package sdk.bridge.internal.callback;

import android.app.Activity;

public class SessionListener extends BridgeListener<Void> {
	public SessionListener(Activity activity) {
		super(activity, "session");
	}
}
