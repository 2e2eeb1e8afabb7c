/*
 * Implements the SDK's public calls over shared static state. init stores the pmid, context,
 * channel and crash handler that later calls read. login and pay run their screens through
 * AssistActivity and answer through the caller's IResponse. The lost-order query goes to the
 * network pool and character records go to RetryQueue. A successful login sets the account that
 * the getters return, and onSessionInvalid is what clears it.
 */
package com.baidu.game.unisdk;

import app.account.store.ResponseCallback;
import app.channel.ApiRequest;
import app.channel.AppConfig;
import app.channel.ChannelManager;
import app.channel.NetworkSession;
import app.crash.CrashReporter;
import app.env.ContextHolder;
import app.retry.queue.ReportItem;
import app.retry.queue.RetryQueue;
import sdk.bridge.internal.callback.ExitListener;
import sdk.bridge.internal.callback.SdkConfig;
import sdk.bridge.internal.order.OrderInfo;
import sdk.lib.common.util.res.ApkChannelParser;
import sdk.lib.game.core.session.SessionHolder;
import sdk.lib.game.platform.AssistRequest;
import sdk.lib.game.platform.LoginConfig;
import sdk.lib.game.platform.SdkSetting;
import sdk.lib.game.platform.UniAssistRequest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import com.baidu.game.pay.CheckoutActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/** The SDK's entry points, called by the game's bridge. */
public class UniSDK {
	public static final int REQUEST_LOGIN = 1001;
	public static final int REQUEST_PAY = 1002;
	public static final int ACT_LOST_ORDERS = 5;
	public static final int REPORT_GAME_CHARACTER = 2;

	/** Sent with every request. */
	public static String oaid;

	public static SdkSetting setting;

	public static IResponse<Void> sessionInvalidListener;

	public static SdkSetting getSetting() {
		return setting;
	}

	public static void init(Activity activity, SdkConfig config, IResponse<Void> listener) {
		Context context = activity.getApplicationContext();
		AppConfig.Config.settings.pmid = String.valueOf(config.appId);
		AppConfig.Config.settings.enabled = true;
		// Any orientation other than PORTRAIT becomes landscape.
		AppConfig.screenOrientation = config.orientation == SdkConfig.ScreenOrientation.PORTRAIT
				? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		setting = new SdkSetting();
		ContextHolder.Holder.INSTANCE.context = context;
		ChannelManager.INSTANCE.loadChannel(context);
		CrashReporter.instance.context = context;
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		// A second init keeps the handler chain as the first one made it.
		if (previous != CrashReporter.instance) {
			CrashReporter.instance.defaultHandler = previous;
			Thread.setDefaultUncaughtExceptionHandler(CrashReporter.instance);
		}
		// Answers on the calling thread with code 0, and if an earlier step throws, the listener
		// is never called.
		listener.onResponse(0, ApkChannelParser.getString(context, "bdp_init_success"), null);
	}

	/** Has AssistActivity start the screen for a result and hand that result to the callback. */
	public static void startForResult(Activity activity, int requestCode, Intent intent, AssistRequest.Callback callback) {
		// This is one static slot, so calling again before AssistActivity reads it overwrites the
		// earlier request.
		AssistActivity.pendingRequest = new UniAssistRequest(requestCode, intent, callback);
		activity.startActivity(new Intent(activity, AssistActivity.class));
	}

	public static void login(Activity activity, final IResponse<Void> response) {
		startForResult(activity, REQUEST_LOGIN, new Intent(activity, LoginActivity.class), new AssistRequest.Callback() {
			public void onResult(int resultCode, String resultDesc, Parcelable extraData) {
				// Code 0 requires SessionHolder.current to be set by then, or this throws. A
				// failed login leaves any earlier account in place.
				if (resultCode == 0) {
					AppConfig.Config.settings.account = SessionHolder.current;
					LoginConfig.sessionToken = SessionHolder.current.token;
				}
				// No login data is passed here, and the game reads it through the account getters.
				response.onResponse(resultCode, resultDesc, null);
			}
		});
	}

	public static void pay(Activity activity, OrderInfo order, String notifyUrl, final IResponse<OrderInfo> response) {
		Intent intent = new Intent(activity, CheckoutActivity.class);
		intent.putExtra("order", order);
		intent.putExtra("notifyUrl", notifyUrl);
		startForResult(activity, REQUEST_PAY, intent, new AssistRequest.Callback() {
			public void onResult(int resultCode, String resultDesc, Parcelable extraData) {
				// The pay screen's result must carry an OrderInfo or null, or the cast fails.
				response.onResponse(resultCode, resultDesc, (OrderInfo) extraData);
			}
		});
	}

	/** Asks the server for paid orders not delivered yet: one answer an order, or one without. */
	public static void initGooglePay(final Activity activity, final IResponse<OrderInfo> response) {
		NetworkSession.getInstance().send(new ApiRequest<JSONObject>(activity, ACT_LOST_ORDERS),
				new ResponseCallback<JSONObject>() {
					public void onSuccess(JSONObject result) {
						// Null data, a missing orders array and an empty one all give one "none"
						// answer. Otherwise the response fires once per order, so three orders
						// give three calls, each with code 0 and the bdp_pay_success text.
						JSONArray orders = result == null ? null : result.optJSONArray("orders");
						if (orders == null || orders.length() == 0) {
							answer(0, ApkChannelParser.getString(activity, "bdp_lost_order_none"), null);
							return;
						}
						for (int i = 0; i < orders.length(); i++) {
							JSONObject item = orders.optJSONObject(i);
							OrderInfo order = new OrderInfo();
							order.cooperatorOrderSerial = item.optString("cooperatorOrderSerial");
							order.productId = item.optString("productId");
							order.extInfo = item.optString("extInfo");
							answer(0, ApkChannelParser.getString(activity, "bdp_pay_success"), order);
						}
					}

					public void onFailure(int code, String message, JSONObject result) {
						// Failures keep their code and message, for example -1 with "act 5:
						// network error" when the connection fails.
						answer(code, message, null);
					}

					public void answer(final int code, final String desc, final OrderInfo order) {
						// The network callback runs on a pool thread, so each answer is moved to
						// the UI thread in the order it was produced.
						activity.runOnUiThread(new Runnable() {
							public void run() {
								response.onResponse(code, desc, order);
							}
						});
					}
				});
	}

	public static void gameExit(Activity activity, ExitListener listener) {
		listener.onExit();
	}

	public static String getAccountId() {
		// All three getters read the account that a successful login stored, so they return null
		// before login and after onSessionInvalid.
		SessionHolder session = AppConfig.Config.settings.getAccount();
		return session == null ? null : session.account;
	}

	public static String getLoginUid() {
		SessionHolder session = AppConfig.Config.settings.getAccount();
		return session == null ? null : session.uid;
	}

	public static String getLoginAccessToken() {
		SessionHolder session = AppConfig.Config.settings.getAccount();
		return session == null ? null : session.token;
	}

	public static void updateGameCharacter(Activity activity, String roleName, String roleId, String region,
			String regionId, String roleLevel, String vip, boolean upgrade) {
		// If building the JSON throws, the item is still submitted, with null data.
		ReportItem item = ReportItem.create(REPORT_GAME_CHARACTER);
		try {
			item.data = new JSONObject().put("game_role_name", roleName).put("game_role_id", roleId)
					.put("game_region", region).put("game_region_id", regionId)
					.put("game_role_level", roleLevel).put("game_vip", vip).put("upgrade", upgrade);
		} catch (Exception e) {
			e.printStackTrace();
		}
		RetryQueue.submitRecord(activity, item);
	}

	public static void setSessionInvalidListener(IResponse<Void> listener) {
		// Null stops the notices, since onSessionInvalid skips a null listener.
		sessionInvalidListener = listener;
	}

	/** The server no longer holds the session: it is dropped, and the game hears of it once. */
	public static synchronized void onSessionInvalid() {
		SessionHolder.current = null;
		LoginConfig.sessionToken = null;
		// The account acts as a once-only guard: when two requests answer 1001 together, this
		// synchronized method lets only the first find an account and notify.
		if (AppConfig.Config.settings.account == null) {
			return;
		}
		AppConfig.Config.settings.account = null;
		final IResponse<Void> listener = sessionInvalidListener;
		if (listener != null) {
			// This may run on a network pool thread, so the notice is posted to the main looper,
			// and it reads the context that init stored.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					listener.onResponse(0, ApkChannelParser.getString(ContextHolder.Holder.INSTANCE.context, "bdp_session_invalid"), null);
				}
			});
		}
	}
}
