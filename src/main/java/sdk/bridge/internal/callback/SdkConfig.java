/*
 * A plain holder of app id, key and orientation; only the id and the key have setters.
 */
package sdk.bridge.internal.callback;

/** What the game hands to UniSDK.init. */
public class SdkConfig {
	public enum ScreenOrientation {
		PORTRAIT, LANDSCAPE
	}

	public long appId;
	public String appKey;
	public ScreenOrientation orientation;

	public void setAppId(long appId) {
		this.appId = appId;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}
}
