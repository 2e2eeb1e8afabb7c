package com.baidu.game.unisdk;

/**
 * The game's one listener. tag names the call that answers: init, login, session, pay, lostorder
 * or exit; extraData is the order as JSON where there is one.
 */
public interface BDUniSDKOnResponseListener {
	void onResponse(String tag, int resultCode, String resultDesc, String extraData);
}
