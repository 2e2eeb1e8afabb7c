/*
 * Calls the callback's onFinish with the context the callback was created with.
 */
package app.login.task;

/** The task is over. */
public class FinishRunnable implements Runnable {
	public final LoginCallback callback;

	public FinishRunnable(LoginCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		callback.onFinish(callback.context);
	}
}
