package app.channel;

import sdk.lib.game.core.session.SessionHolder;

/** The settings that UniSDK.init keeps, and the session that a finished login keeps. */
public class AppConfig2 {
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
		public static AppConfig2 settings = new AppConfig2();
	}
}
