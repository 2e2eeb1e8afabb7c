package app.account.request;

import app.channel.ApiRequest;

import android.content.Context;

import org.json.JSONObject;

public class AccountRequestBuilder {
	public static final int ACT_CHECK = 2;

	/** The account check: the server confirms that the session token it issued is still valid. */
	public static ApiRequest<JSONObject> build(Context context) {
		return new ApiRequest<JSONObject>(context, ACT_CHECK);
	}
}
