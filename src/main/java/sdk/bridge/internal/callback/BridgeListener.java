/*
 * Turns a typed SDK result into a call on the game's listener, passing the extra data as its
 * string form, or null. Each subclass fixes the tag; setListener has to run before the first
 * result, since the runnable reads listener when it runs.
 */
package sdk.bridge.internal.callback;

import com.baidu.game.unisdk.BDUniSDKOnResponseListener;
import com.baidu.game.unisdk.IResponse;

import android.app.Activity;

/** Hands one kind of UniSDK result, named by its tag, to the game's listener on the UI thread. */
public class BridgeListener<T> implements IResponse<T> {
	public final Activity activity;
	public final String tag;
	public BDUniSDKOnResponseListener listener;

	public BridgeListener(Activity activity, String tag) {
		this.activity = activity;
		this.tag = tag;
	}

	public void setListener(BDUniSDKOnResponseListener listener) {
		this.listener = listener;
	}

	@Override
	public void onResponse(int resultCode, String resultDesc, T extraData) {
		forward(tag, resultCode, resultDesc, extraData == null ? null : extraData.toString());
	}

	/**
	 * The tag is a parameter so that a subclass can send under another tag; the arguments are
	 * final so the runnable can capture them.
	 */
	public void forward(final String tag, final int resultCode, final String resultDesc, final String extraData) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				listener.onResponse(tag, resultCode, resultDesc, extraData);
			}
		});
	}
}
