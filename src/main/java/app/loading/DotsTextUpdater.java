package app.loading;

/** Puts one step of the dots behind the loading text, on the main thread. */
public class DotsTextUpdater implements Runnable {
	public final DotsAnimationTask task;
	public final String dots;

	public DotsTextUpdater(DotsAnimationTask task, String dots) {
		this.task = task;
		this.dots = dots;
	}

	@Override
	public void run() {
		LoadingAnimationHost host = task.host;
		// A finished screen ends the animation.
		if (host.getActivity().isFinishing()) {
			host.stopped = true;
			return;
		}
		String text = host.loadingTextView.getText().toString().replaceAll("\\.*$", "");
		host.loadingTextView.setText(text + dots);
	}
}
