package app.crash;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CommonUtils {
	/** One worker thread, so the work handed to it runs in order. */
	public static ExecutorService createExecutor() {
		return Executors.newFixedThreadPool(1);
	}
}
