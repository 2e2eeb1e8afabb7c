package sdk.bridge.internal.init;

import sdk.bridge.internal.callback.BridgeListener;

import com.baidu.game.unity.UnityAndroidGameSDK;

/** Hands the init result to the game's listener. */
public class InitListener extends BridgeListener<Void> {
	public InitListener(UnityAndroidGameSDK sdk) {
		super(sdk.activity, "init");
		setListener(UnityAndroidGameSDK.listener);
	}
}
