package app.login.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** What a LoginTask reports to, always on the main thread through handler. */
public class LoginCallback {
	public Context context;
	public Handler handler;

	public LoginCallback(Context context) {
		this.context = context;
		this.handler = new Handler(Looper.getMainLooper());
	}

	/** The login is in place, or not needed: the work that waited for it may start. */
	public void onStart(Context context) {
	}

	public void onFailure(Context context, int code, String message) {
	}

	public void onFinish(Context context) {
	}
}
