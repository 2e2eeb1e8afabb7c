/*
 * Forwards each payment result with its order as JSON text, tagged pay.
 */
package sdk.bridge.internal.callback;

import sdk.bridge.internal.order.OrderInfo;

import android.app.Activity;

public class PayListener extends BridgeListener<OrderInfo> {
	public PayListener(Activity activity) {
		super(activity, "pay");
	}
}
