/*
 * Cycles the suffixes "", ".", "..", "..." every 200 ms and posts each one to the main thread
 * through DotsTextUpdater. It stops after 100 steps, about 20 seconds, or as soon as the host's
 * stopped flag is set.
 */
package app.loading;

import android.os.Handler;
import android.os.Looper;

public class DotsAnimationTask implements Runnable {

	public final LoadingAnimationHost host;

	public DotsAnimationTask(LoadingAnimationHost host) {
		this.host = host;
	}

	@Override
	public void run() {
		try {
			String[] dots = new String[] { "", ".", "..", "..." };
			int i = 0;
			while ((i < 100) && (!host.stopped)) {
				String str = dots[(i % dots.length)];
				new Handler(Looper.getMainLooper()).post(new DotsTextUpdater(this, str));
				Thread.sleep(200L);
				i += 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
