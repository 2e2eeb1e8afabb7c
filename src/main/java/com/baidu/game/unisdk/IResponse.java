package com.baidu.game.unisdk;

/** The answer of one UniSDK call. */
public interface IResponse<T> {
	void onResponse(int resultCode, String resultDesc, T extraData);
}
