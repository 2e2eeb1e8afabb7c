/*
 * Static helpers that look up resource ids by name in the app's own package, convert dp to pixels,
 * read a theme flag, check connectivity and open HTTP connections with fixed timeouts. Two login
 * hooks also live here: one tests whether a session is held, and the other stops the login panel's
 * animation. Nothing is cached, so each call queries resources or services again.
 */
package sdk.lib.common.util.res;

import app.loading.LoadingAnimationHost;
import sdk.lib.game.core.session.SessionHolder;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;

import com.baidu.game.unisdk.LoginActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Looks up the SDK's resources by name, and the device facts that its screens and requests need. */
public class ApkChannelParser {

	/**
	 * getIdentifier returns 0 when no resource has this name and type; getString then passes that
	 * 0 on to Context.getString, which throws.
	 */
	public static int getId(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getStringId(Context context, String name) {
		return getId(context, name, "string");
	}

	public static String getString(Context context, String name) {
		return context.getString(getStringId(context, name));
	}

	public static int getLayoutId(Context context, String name) {
		return getId(context, name, "layout");
	}

	public static int getStyleId(Context context, String name) {
		return getId(context, name, "style");
	}

	public static int getViewId(Context context, String name) {
		return getId(context, name, "id");
	}

	/**
	 * applyDimension multiplies by the display density, and the cast truncates: 10 dp at density
	 * 1.5 gives 15, and 0.9 dp at 1.0 gives 0.
	 */
	public static int dpToPx(Context context, float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}

	public static boolean isTranslucent(Activity activity) {
		// Reads windowIsTranslucent from the activity's theme, false when it is unset; the array
		// is recycled because TypedArrays are pooled.
		TypedArray array = activity.obtainStyledAttributes(new int[] { android.R.attr.windowIsTranslucent });
		boolean translucent = array.getBoolean(0, false);
		array.recycle();
		return translucent;
	}

	/** A login can go ahead without the server when a session is already held. */
	public static boolean canAutoLogin(LoadingAnimationHost host) {
		return SessionHolder.current != null;
	}

	/** Ends the loading animation before a local login goes on. */
	public static void prepareLogin(LoginActivity activity) {
		LoginActivity.getLoginPanel(activity).stopped = true;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getSystemService may return null, so both a missing manager and no active network count
		// as offline.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static HttpURLConnection openConnection(Context context, URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// The ten-second connect and read limits make a stalled server fail with an IOException
		// instead of blocking the caller.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		conn.setUseCaches(false);
		return conn;
	}
}
