/*
 * Sends login results tagged login; onExit sends code 0 tagged exit.
 */
package sdk.bridge.internal.callback;

import android.app.Activity;

public class LoginListener extends BridgeListener<Void> {
	public LoginListener(Activity activity) {
		super(activity, "login");
	}

	public void onExit() {
		forward("exit", 0, null, null);
	}
}
