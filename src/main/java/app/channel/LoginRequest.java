package app.channel;

import app.crash.PreferenceStore;
import sdk.lib.game.core.session.SessionHolder;

import android.content.Context;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Device login. On code 0 the session that the server issued becomes SessionHolder.current.
 */
public class LoginRequest extends ApiRequest<JSONObject> {
	public static final int ACT = 1;

	/** Sent with the request; the server's answer may ask for a forced login next time. */
	public boolean forceLogin;

	/** Whether a failed attempt may be tried again: true unless the server refuses outright. */
	public boolean success = true;

	public LoginRequest(Context context) {
		super(context, ACT);
	}

	public static LoginRequest create(Context context, boolean force) {
		LoginRequest request = new LoginRequest(context);
		request.forceLogin = force;
		try {
			request.params.put("device", deviceId(context));
			request.params.put("forceLogin", force);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return request;
	}

	/** A device id made once and kept in the app's preferences. */
	public static String deviceId(Context context) {
		PreferenceStore store = PreferenceStore.getInstance(context);
		String id = store.preferences.getString("deviceId", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			store.preferences.edit().putString("deviceId", id).commit();
		}
		return id;
	}

	@Override
	public void onResponse(JSONObject response) throws Exception {
		super.onResponse(response);
		forceLogin = response.optBoolean("forceLogin", forceLogin);
		success = response.optBoolean("success", success);
		if (errorCode == 0) {
			SessionHolder.current = new SessionHolder(result.getString("account"),
					result.getString("uid"), result.getString("token"));
		}
	}
}
