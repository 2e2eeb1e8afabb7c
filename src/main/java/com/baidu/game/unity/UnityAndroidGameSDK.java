/*
 * Bridges game-engine calls to UniSDK for init, login, payment, recovery of pending store orders,
 * role reporting, exit and session-invalid notices. Each UniSDK result is routed into one of four
 * static wrapper listeners, which setBDUniSDKOnResponseListener builds around a single
 * BDUniSDKOnResponseListener. That setter must therefore run before any callback fires, or the
 * static fields are still null. Payment and role reporting take JSON strings, which are parsed
 * here before UniSDK is called. The wrappers are built from the constructor's activity, while each
 * operation uses the activity passed to it.
 */
package com.baidu.game.unity;

import sdk.bridge.internal.order.OrderInfo;
import sdk.bridge.internal.callback.ExitListener;
import sdk.bridge.internal.callback.LoginListener;
import sdk.bridge.internal.callback.SdkConfig;
import sdk.bridge.internal.callback.GooglePayListener;
import sdk.bridge.internal.callback.PayListener;
import sdk.bridge.internal.callback.SessionListener;
import sdk.bridge.internal.init.InitListener;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.baidu.game.unisdk.BDUniSDKOnResponseListener;
import com.baidu.game.unisdk.IResponse;
import com.baidu.game.unisdk.UniSDK;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityAndroidGameSDK {
	/**
	 * Static, so the listener and the wrappers below are shared by every instance, and the most
	 * recent setter call wins.
	 */
	public static BDUniSDKOnResponseListener listener;
	/**
	 * Used only to build the wrapper listeners; the SDK calls use their own activity parameter.
	 */
	public Activity activity;
	public static LoginListener loginListener;
	public static SessionListener sessionListener;
	public static PayListener payListener;
	public static GooglePayListener googlePayListener;

	public UnityAndroidGameSDK(Activity activity) {
		this.activity = activity;
	}

	/**
	 * 登录
	 */
	public void Login(final Activity activity) {
		try {
			PackageManager pm = activity.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(
					activity.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] signatures = packageInfo.signatures;

			int hashCode = signatures[0].hashCode();

		} catch (Exception e) {
			e.printStackTrace();
		}
		// The callback hands every result code, success or not, unchanged to loginListener.
		UniSDK.login(activity, new IResponse<Void>() {
			public void onResponse(int resultCode, String resultDesc,
								   Void extraData) {
				switch (resultCode) {
					case 0:
						loginListener.onResponse(resultCode, resultDesc, extraData);
						break;
					case -20:
						loginListener.onResponse(resultCode, resultDesc, extraData);
						break;
					case -21:
						loginListener.onResponse(resultCode, resultDesc, extraData);
						break;
					default:
						loginListener.onResponse(resultCode, resultDesc, extraData);
						break;
				}
			}

		});
	}

	/**
	 * A null serial stays null; otherwise surrounding whitespace is removed, e.g. " A12 " becomes
	 * "A12". productId and extInfo are stored as given.
	 */
	public OrderInfo buildOrderInfo(String cooperatorOrderSerial, String productId, String extInfo) {
		OrderInfo orderInfo = new OrderInfo();
		orderInfo.cooperatorOrderSerial = cooperatorOrderSerial;
		if (null != cooperatorOrderSerial) {
			orderInfo.cooperatorOrderSerial = cooperatorOrderSerial.trim();
		}
		orderInfo.productId = productId;
		orderInfo.extInfo = extInfo;
		return orderInfo;
	}

	/**
	 * 初始化Google Play的调用
	 */

	public void dealLostOrder(Activity activity) {
		UniSDK.initGooglePay(activity, new IResponse<OrderInfo>() {

			@Override
			public void onResponse(int resultCode, String resultDesc,
								   OrderInfo extraData) {
				OrderInfo orderInfo = extraData;
				// When no OrderInfo comes back, nothing is forwarded for that result.
				if (null == orderInfo) {
				} else {
					// 处理缺失订单
					// Each result code, including -50 and 0, reaches googlePayListener with the
					// same OrderInfo.
					switch (resultCode) {
						case -50:
							googlePayListener.onPayResult(resultCode, resultDesc, orderInfo);
							break;
						case 0:
							googlePayListener.onPayResult(resultCode, resultDesc, orderInfo);
							break;
						default:
							googlePayListener.onPayResult(resultCode, resultDesc, orderInfo);
							break;
					}
				}
			}
		});
	}

	/**
	 * 退出游戏
	 */
	public void exitGame(final Activity activity) {
		// The SDK exit signal is routed through the login wrapper, not a separate exit listener.
		UniSDK.gameExit(activity, new ExitListener() {

			@Override
			public void onExit() {
				loginListener.onExit();
			}
		});
	}

	/**
	 * 获取用户accountId
	 */
	public String getAccountId() {
		// These getters return whatever UniSDK currently holds, so they are meaningful only after
		// a login has completed.
		return UniSDK.getAccountId();
	}

	/**
	 * 获取用户LoginAccessToken
	 */
	public String getLoginAccessToken() {
		return UniSDK.getLoginAccessToken();
	}

	public String getLoginUid() {
		return UniSDK.getLoginUid();
	}

	/**
	 * 初始化游戏SDK
	 */
	public void initBDGameSDK(final Activity activity, long appId, String appKey, String orientation) {
		// 调用SDK初始化方法
		SdkConfig gameConfig = new SdkConfig();
		//设置APPID
		gameConfig.setAppId(appId);

		//设置APPKEY
		gameConfig.setAppKey(appKey);

		//设置屏幕方向

		if (orientation.equals("PORTRAIT")) {
			gameConfig.orientation = SdkConfig.ScreenOrientation.PORTRAIT;
		} else if (orientation.equals("LANDSCAPE")) {
			gameConfig.orientation = SdkConfig.ScreenOrientation.LANDSCAPE;
		}

		// The init listener receives this bridge so it can call back into it once init completes.
		UniSDK.init(activity, gameConfig, new InitListener(this));


	}

	/**
	 * 支付接口
	 */
	public void pay(final Activity activity, String data) {
		// 订单信息,包括用户正在购买的商品信息及相关的订单信息
		OrderInfo orderInfo = new OrderInfo();
		// If the JSON cannot be parsed or any of the three keys is missing, no payment is started.
		try {
			// The JSON must carry the string keys cooperatorOrderSerial, productId and extInfo.
			JSONObject jsonObject = new JSONObject(data);
			orderInfo = buildOrderInfo(jsonObject.getString("cooperatorOrderSerial"),
					jsonObject.getString("productId"), jsonObject.getString("extInfo"));
			if (null == orderInfo) {
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}

		// The callback forwards every result code, including 0, -30, -31 and -32, to payListener
		// along with the returned OrderInfo.
		UniSDK.pay(activity, orderInfo, null,
				new IResponse<OrderInfo>() {

					public void onResponse(int resultCode, String resultDesc,
										   OrderInfo extraData) {
						switch (resultCode) {
							case 0:
								payListener.onResponse(resultCode, resultDesc, extraData);
								break;

							case -32:
								payListener.onResponse(resultCode, resultDesc, extraData);
								break;
							case -31:
								payListener.onResponse(resultCode, resultDesc, extraData);
								break;
							case -30:
								payListener.onResponse(resultCode, resultDesc, extraData);
								break;
							default:
								payListener.onResponse(resultCode, resultDesc, extraData);
								break;
						}
					}

				});

	}

	/**
	 * 设置OAID
	 */
	public void setOAID(String oaid) {
		// The value is written straight into UniSDK's static field, so it affects every later SDK
		// call that reads it.
		UniSDK.oaid = oaid;
	}

	/**
	 * 设置SDK回调监听
	 */

	public void setBDUniSDKOnResponseListener(BDUniSDKOnResponseListener gameSDKListener
	) {
		listener = gameSDKListener;
		// Each wrapper gets the same game listener, so all four callback kinds reach a single
		// object.
		loginListener = new LoginListener(activity);
		loginListener.setListener(listener);
		sessionListener = new SessionListener(activity);
		sessionListener.setListener(listener);
		payListener = new PayListener(activity);
		payListener.setListener(listener);
		googlePayListener = new GooglePayListener(activity);
		googlePayListener.setListener(listener);

	}

	/**
	 * 上报游戏数据
	 */
	public void reportGameData(final Activity activity, String data, final boolean upgrade) {
		try {


			// The six game_* keys are all required. If any is missing, or the JSON is malformed,
			// the exception is printed and no update is sent. upgrade is passed to the SDK as
			// given.
			JSONObject jsonObject = new JSONObject(data);
			UniSDK.updateGameCharacter(activity,
					jsonObject.getString("game_role_name"),
					jsonObject.getString("game_role_id"),
					jsonObject.getString("game_region"),
					jsonObject.getString("game_region_id"),
					jsonObject.getString("game_role_level"),
					jsonObject.getString("game_vip"),
					upgrade);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();  //异常处理
		}
	}

	/**
	 * 设置会话失效监听
	 */
	public void setSessionInvalidListener() {
		UniSDK.setSessionInvalidListener(new IResponse<Void>() {

			public void onResponse(int resultCode, String resultDesc,
								   Void extraData) {
				// Only result code 0 is forwarded; any other code from the session-invalid
				// callback is dropped.
				if (resultCode == 0) {
					sessionListener.onResponse(resultCode, resultDesc, extraData);
				}
			}

		});
	}
}
