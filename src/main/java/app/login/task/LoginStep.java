package app.login.task;

/** A step of the login that can be started and cancelled. */
public interface LoginStep {
	void start();

	boolean isCancelled();
}
