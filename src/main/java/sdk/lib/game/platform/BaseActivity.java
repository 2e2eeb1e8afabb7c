package sdk.lib.game.platform;

import sdk.lib.game.controller.ControllerManager;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

/** An SDK screen run by a ControllerManager, whose result AssistActivity hands to the caller. */
public abstract class BaseActivity extends Activity {

	public abstract ControllerManager getController();

	/** Sets the result that the screen returns when it ends. */
	public void setCallbackResult(int code, String desc, Parcelable extraData) {
		Intent data = new Intent();
		data.putExtra("intent_key_callback_result_code", code);
		data.putExtra("intent_key_callback_result_desc", desc);
		data.putExtra("intent_key_callback_extradata", extraData);
		setResult(Activity.RESULT_OK, data);
	}

	public void finishWithResult(int code, String desc, Parcelable extraData) {
		setCallbackResult(code, desc, extraData);
		finish();
	}
}
