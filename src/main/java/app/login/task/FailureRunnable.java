package app.login.task;

/** The login or the account check failed with the request's code and message. */
public class FailureRunnable implements Runnable {
	public final LoginCallback callback;
	public final int code;
	public final String message;

	public FailureRunnable(LoginCallback callback, int code, String message) {
		this.callback = callback;
		this.code = code;
		this.message = message;
	}

	@Override
	public void run() {
		callback.onFailure(callback.context, code, message);
	}
}
