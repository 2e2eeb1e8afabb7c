package sdk.lib.game.platform;

import com.baidu.game.unisdk.LoginActivity;

import android.content.Context;

/** LoginActivity's callback: a finished login goes on to the account, a failure ends the screen. */
public class LoginCallback extends app.login.task.LoginCallback {
	public final LoginActivity activity;

	public LoginCallback(LoginActivity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public void onFailure(Context context, int code, String message) {
		activity.finishWithResult(code, message, null);
	}

	@Override
	public void onFinish(Context context) {
		LoginActivity.proceed(activity);
	}
}
