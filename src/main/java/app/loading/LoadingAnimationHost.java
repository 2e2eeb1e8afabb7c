/*
 * Builds the login panel from layout and view ids looked up by name and keeps the loading text for
 * the dots animation. That animation runs on its own thread from onStart until stopped is set,
 * either by destroy or by a dots update that finds the screen finishing.
 */
package app.loading;

import sdk.lib.common.util.res.ApkChannelParser;
import sdk.lib.game.controller.BaseController;
import sdk.lib.game.controller.ControllerManager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The login screen's panel: a loading area whose text DotsAnimationTask animates, the content and
 * the action area. The animation thread ends once stopped is set.
 */
public class LoadingAnimationHost extends BaseController {
	public boolean loginFromLocal;
	public View loadingView;
	public View contentView;
	public View actionView;
	public TextView loadingTextView;
	/**
	 * Volatile so that a write from the main thread is seen by the bdp-loading-dots thread.
	 */
	public volatile boolean stopped;

	public LoadingAnimationHost(ControllerManager manager) {
		super(manager);
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {
		// attachToRoot is false, so the container only supplies layout parameters and adding the
		// view is left to the caller.
		View view = inflater.inflate(ApkChannelParser.getLayoutId(getContext(), "bdp_login_panel"), container, false);
		loadingView = view.findViewById(ApkChannelParser.getViewId(getContext(), "loadingView"));
		contentView = view.findViewById(ApkChannelParser.getViewId(getContext(), "contentView"));
		actionView = view.findViewById(ApkChannelParser.getViewId(getContext(), "actionView"));
		loadingTextView = view.findViewById(ApkChannelParser.getViewId(getContext(), "loadingText"));
		return view;
	}

	@Override
	public void onStart(Bundle bundle) {
		new Thread(new DotsAnimationTask(this), "bdp-loading-dots").start();
	}

	@Override
	public void destroy() {
		stopped = true;
	}
}
