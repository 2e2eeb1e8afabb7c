package sdk.lib.game.controller;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** The stack of controllers of one activity; only the top one's view shows. */
public class ControllerManager {

	public static class Entry {
		public final BaseController controller;
		public View view;

		public Entry(BaseController controller, View view) {
			this.controller = controller;
			this.view = view;
		}
	}

	public final Activity activity;
	public final ViewGroup container;
	public final List<Entry> controllers = new ArrayList<Entry>();

	public ControllerManager(Activity activity, ViewGroup container) {
		this.activity = activity;
		this.container = container;
	}

	/** Adds the controller's view and puts it on the stack, then starts it. */
	public void start(BaseController controller, Bundle bundle) {
		View view = controller.createView(LayoutInflater.from(activity), container);
		container.addView(view);
		controllers.add(new Entry(controller, view));
		controller.onStart(bundle);
	}

	/** Starts the controller over the current one, which stays on the stack hidden. */
	public void startRequest(BaseController controller, Bundle bundle) {
		start(controller, bundle);
		refresh();
	}

	/** Shows the top controller's view and hides the others. */
	public void refresh() {
		for (int i = 0; i < controllers.size(); i++) {
			controllers.get(i).view.setVisibility(i == controllers.size() - 1 ? View.VISIBLE : View.GONE);
		}
	}

	/** Closes the top controller and returns true, unless it is the last one. */
	public boolean handleBackPress() {
		if (controllers.size() < 2) {
			return false;
		}
		Entry top = controllers.remove(controllers.size() - 1);
		top.controller.destroy();
		container.removeView(top.view);
		refresh();
		return true;
	}
}
