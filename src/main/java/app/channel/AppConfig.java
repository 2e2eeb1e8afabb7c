package app.channel;

import app.env.ServerEnvironment;
import sdk.lib.game.core.session.SessionHolder;

import android.content.pm.ActivityInfo;

/**
 * The SDK's configuration: the static settings below, and in Config.settings what UniSDK.init
 * keeps and the session that a finished login keeps.
 */
public class AppConfig {
	/** Requested orientation for AssistActivity, set by UniSDK.init. */
	public static int screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	public static ServerEnvironment.Domain environment = ServerEnvironment.Domain.DOMAIN_ONLINE;

	/** The game server's address: the one setting that says where every request goes. */
	public static String serverUrl = "http://localhost:8090";

	public String pmid;
	public boolean enabled;
	public SessionHolder account;

	public boolean isEnabled() {
		return enabled;
	}

	public SessionHolder getAccount() {
		return account;
	}

	public static class Config {
		public static AppConfig settings = new AppConfig();
	}
}
