package app.login.task;

/** The work is started: the settings are not enabled, so no login is needed. */
public class StartRunnable implements Runnable {
	public final LoginCallback callback;

	public StartRunnable(LoginCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		callback.onStart(callback.context);
	}
}
