package app.channel;

import app.account.store.ResponseCallback;
import sdk.lib.game.core.session.SessionHolder;

import android.content.Context;

import com.baidu.game.unisdk.UniSDK;

import java.net.HttpURLConnection;
import java.util.Locale;

import org.json.JSONObject;

/**
 * One call to the game server: a JSON body with the act, the game's pmid, the channel, the OAID,
 * the session token and the act's params, answered by {"code", "msg", "data"}.
 */
public class ApiRequest<T> {
	/** The server's code for a session that it no longer holds. */
	public static final int SESSION_INVALID = 1001;

	public Context context;
	public int act;
	public JSONObject params = new JSONObject();
	public int errorCode;
	public String errorMessage;
	public T result;

	public ApiRequest(Context context, int act) {
		this.context = context;
		this.act = act;
	}

	public String getUrl() {
		return AppConfig.serverUrl + "/api";
	}

	public byte[] getPostData() {
		try {
			JSONObject body = new JSONObject();
			body.put("act", act);
			body.put("pmid", AppConfig.Config.settings.pmid);
			body.put("channel", ChannelManager.INSTANCE.getChannel());
			body.put("oaid", UniSDK.oaid);
			if (SessionHolder.current != null) {
				body.put("token", SessionHolder.current.token);
			}
			body.put("params", params);
			return body.toString().getBytes("utf-8");
		} catch (Exception e) {
			return null;
		}
	}

	public void setupConnection(HttpURLConnection conn) {
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
	}

	public void handleResponse(byte[] input) {
		try {
			JSONObject response = new JSONObject(new String(input, "utf-8"));
			setError(response.getInt("code"), response.optString("msg"));
			if (errorCode == SESSION_INVALID) {
				UniSDK.onSessionInvalid();
			}
			onResponse(response);
		} catch (Exception e) {
			setError(Integer.MIN_VALUE, errorMessage("decode error"));
		}
	}

	/** Takes the answer's data as the result; requests with more to read override it. */
	@SuppressWarnings("unchecked")
	public void onResponse(JSONObject response) throws Exception {
		result = (T) response.opt("data");
	}

	public void setError(int code, String message) {
		this.errorCode = code;
		this.errorMessage = message;
	}

	public String errorMessage(String message) {
		return "act " + act + ": " + message;
	}

	public String formatMessage(String format, Object... args) {
		return errorMessage(String.format(Locale.US, format, args));
	}

	public void dispatch(ResponseCallback<T> callback) {
		if (callback == null) {
			return;
		}
		if (errorCode == 0) {
			callback.onSuccess(result);
		} else {
			callback.onFailure(errorCode, errorMessage, result);
		}
	}
}
