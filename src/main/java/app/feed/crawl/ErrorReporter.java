package app.feed.crawl;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.PrintWriter;

/** Appends each error to the app's bdp_errors.log file, where a later session can find it. */
public class ErrorReporter {
	public static final ErrorReporter INSTANCE = new ErrorReporter();

	public synchronized void report(Context context, Throwable throwable, boolean handled) {
		try {
			FileOutputStream os = context.openFileOutput("bdp_errors.log", Context.MODE_APPEND);
			PrintWriter writer = new PrintWriter(os);
			writer.println(System.currentTimeMillis() + (handled ? " handled" : " uncaught"));
			throwable.printStackTrace(writer);
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
