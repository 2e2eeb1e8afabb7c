package sdk.lib.game.platform;

import android.app.Activity;
import android.content.Intent;

/** Starts one SDK screen for a result from the AssistActivity that it is attached to. */
public class UniAssistRequest extends AssistRequest {
	public final Intent intent;

	public UniAssistRequest(int requestCode, Intent intent, Callback callback) {
		this.requestCode = requestCode;
		this.intent = intent;
		this.callback = callback;
	}

	public void attach(Activity activity) {
		activity.startActivityForResult(intent, requestCode);
	}
}
