/*
 * A checkout controller. onStart reads the order from the bundle, shows the product and serial,
 * presets a cancel result, then sends act 4 to the server behind a loading dialog. finish posts to
 * the UI thread whatever thread the callback arrives on, releases the dialog and ends the activity
 * with the code, text and order. If the screen closes first, destroy releases the dialog and the
 * preset cancel stands.
 */
package sdk.lib.game.pay;

import app.account.store.ResponseCallback;
import app.channel.ApiRequest;
import app.channel.NetworkSession;
import app.loading.LoadingDialog;
import sdk.bridge.internal.order.OrderInfo;
import sdk.lib.common.util.res.ApkChannelParser;
import sdk.lib.game.controller.BaseController;
import sdk.lib.game.controller.ControllerManager;
import sdk.lib.game.platform.BaseActivity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Checkout: shows the order, asks the server to pay it behind the loading dialog and ends the
 * screen with the result and the order. Leaving the screen before that reports a cancel.
 */
public class CheckoutHelper extends BaseController {
	/**
	 * The act number of the pay request, and the codes the screen ends with: 0 paid, -31 failed,
	 * -32 left before an answer.
	 */
	public static final int ACT_PAY = 4;
	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_FAILED = -31;
	public static final int RESULT_CANCEL = -32;

	public OrderInfo order;
	public TextView productView;
	public TextView orderView;
	public LoadingDialog dialog;

	public CheckoutHelper(ControllerManager manager) {
		super(manager);
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(ApkChannelParser.getLayoutId(getContext(), "bdp_checkout"), container, false);
		productView = view.findViewById(ApkChannelParser.getViewId(getContext(), "txtProduct"));
		orderView = view.findViewById(ApkChannelParser.getViewId(getContext(), "txtOrder"));
		return view;
	}

	@Override
	public void onStart(Bundle bundle) {
		// A missing bundle or order gives an empty OrderInfo, so the views and params get nulls.
		order = bundle == null ? null : (OrderInfo) bundle.getParcelable("order");
		if (order == null) {
			order = new OrderInfo();
		}
		productView.setText(order.productId);
		orderView.setText(order.cooperatorOrderSerial);
		final BaseActivity activity = (BaseActivity) getActivity();
		// Preset so that leaving the screen before the server answers returns -32 with the order;
		// finish overwrites it.
		activity.setCallbackResult(RESULT_CANCEL, ApkChannelParser.getString(getContext(), "bdp_pay_cancel"), order);

		dialog = new LoadingDialog(activity);
		dialog.showMessage(null);
		ApiRequest<JSONObject> request = new ApiRequest<JSONObject>(getContext(), ACT_PAY);
		// A failing put is only printed; the request is still sent with the params set before it.
		try {
			request.params.put("cooperatorOrderSerial", order.cooperatorOrderSerial);
			request.params.put("productId", order.productId);
			request.params.put("extInfo", order.extInfo);
			request.params.put("notifyUrl", bundle == null ? null : bundle.getString("notifyUrl"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		NetworkSession.getInstance().send(request, new ResponseCallback<JSONObject>() {
			public void onSuccess(final JSONObject result) {
				// Only paid true counts as success; a null result, or a false or missing paid
				// field, gives -31 with the failed text.
				boolean paid = result != null && result.optBoolean("paid");
				finish(paid ? RESULT_SUCCESS : RESULT_FAILED, ApkChannelParser.getString(getContext(), paid ? "bdp_pay_success" : "bdp_pay_failed"));
			}

			public void onFailure(int code, String message, JSONObject result) {
				// The server's or transport's message is passed through unchanged, with code -31.
				finish(RESULT_FAILED, message);
			}
		});
	}

	public void finish(final int code, final String desc) {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// LoadingDialog counts its shows, so this release balances the single showMessage
				// in onStart and hides the dialog.
				dialog.release();
				((BaseActivity) getActivity()).finishWithResult(code, desc, order);
			}
		});
	}

	@Override
	public void destroy() {
		if (dialog != null) {
			dialog.release();
		}
	}
}
