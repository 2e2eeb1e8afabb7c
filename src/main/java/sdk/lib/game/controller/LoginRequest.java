/*
 * A controller that shows a welcome text built from the account name, optionally toasts it, and
 * then ends its activity at once with code 0 and the login-success string.
 */
package sdk.lib.game.controller;

import sdk.lib.common.util.res.ApkChannelParser;
import sdk.lib.game.platform.BaseActivity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

/** Logs the screen in to one account: it welcomes the account and ends the screen with code 0. */
public class LoginRequest extends BaseController {
	public final String account;
	/**
	 * Clearing this before the controller starts skips the toast; the activity still finishes.
	 */
	public boolean showDialog = true;

	public LoginRequest(ControllerManager manager, String account) {
		super(manager);
		this.account = account;
	}

	public String welcome() {
		// Formats the bdp_account_welcome resource with the account as its argument, for both the
		// view text and the toast.
		return getContext().getString(ApkChannelParser.getStringId(getContext(), "bdp_account_welcome"), account);
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {
		TextView view = new TextView(getContext());
		view.setText(welcome());
		return view;
	}

	@Override
	public void onStart(Bundle bundle) {
		if (showDialog) {
			Toast.makeText(getContext(), welcome(), Toast.LENGTH_SHORT).show();
		}
		((BaseActivity) getActivity()).finishWithResult(0,
				ApkChannelParser.getString(getContext(), "bdp_passport_login_success"), null);
	}
}
