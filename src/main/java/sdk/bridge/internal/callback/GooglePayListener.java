package sdk.bridge.internal.callback;

import sdk.bridge.internal.order.OrderInfo;

import android.app.Activity;

/** Paid orders that the game has not delivered yet. */
public class GooglePayListener extends BridgeListener<OrderInfo> {
	public GooglePayListener(Activity activity) {
		super(activity, "lostorder");
	}

	public void onPayResult(int resultCode, String resultDesc, OrderInfo orderInfo) {
		onResponse(resultCode, resultDesc, orderInfo);
	}
}
