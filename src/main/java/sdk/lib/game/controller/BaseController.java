package sdk.lib.game.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** One screen of an SDK activity: its view, kept in the ControllerManager's stack. */
public abstract class BaseController {
	public final ControllerManager manager;

	public BaseController(ControllerManager manager) {
		this.manager = manager;
	}

	public Activity getActivity() {
		return manager.activity;
	}

	public Context getContext() {
		return manager.activity;
	}

	public abstract View createView(LayoutInflater inflater, ViewGroup container);

	/** Called once the view is in place. */
	public void onStart(Bundle bundle) {
	}

	/** Builds the view again, for the current configuration; with restart, onStart runs again. */
	public void reload(boolean restart, Bundle bundle) {
		for (ControllerManager.Entry entry : manager.controllers) {
			if (entry.controller == this) {
				int index = manager.container.indexOfChild(entry.view);
				manager.container.removeView(entry.view);
				entry.view = createView(LayoutInflater.from(getContext()), manager.container);
				manager.container.addView(entry.view, index);
			}
		}
		if (restart) {
			onStart(bundle);
		}
	}

	/** Returns true when this controller consumed the result. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void destroy() {
	}
}
