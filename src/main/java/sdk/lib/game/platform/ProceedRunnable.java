package sdk.lib.game.platform;

import com.baidu.game.unisdk.LoginActivity;

/** Goes on from a local login to the account, on the main thread. */
public class ProceedRunnable implements Runnable {
	public final LoginActivity activity;

	public ProceedRunnable(LoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.login();
	}
}
