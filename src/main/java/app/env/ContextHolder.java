package app.env;

import android.content.Context;

/** Holds the application context that UniSDK.init hands in. */
public class ContextHolder {
	public Context context;

	public static class Holder {
		public static final ContextHolder INSTANCE = new ContextHolder();
	}
}
