package app.login.task;

/** The login and the account check went through, so the work that waited for them starts. */
public class SuccessRunnable extends StartRunnable {

	public SuccessRunnable(LoginCallback callback) {
		super(callback);
	}
}
