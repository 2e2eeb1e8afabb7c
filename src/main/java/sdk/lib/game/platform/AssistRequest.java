package sdk.lib.game.platform;

import android.os.Parcelable;

/** A request that AssistActivity serves; its callback gets the result once. */
public class AssistRequest {
	public interface Callback {
		void onResult(int resultCode, String resultDesc, Parcelable extraData);
	}

	public int requestCode;
	public Callback callback;
}
