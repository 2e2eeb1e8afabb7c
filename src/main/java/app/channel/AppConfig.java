package app.channel;

import app.env.ServerEnvironment;

import android.content.pm.ActivityInfo;

public class AppConfig {
	/** Requested orientation for AssistActivity, set by UniSDK.init. */
	public static int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	public static ServerEnvironment.Domain environment = ServerEnvironment.Domain.DOMAIN_ONLINE;

	/** The game server's address: the one setting that says where every request goes. */
	public static String serverUrl = "http://localhost:8090";
}
