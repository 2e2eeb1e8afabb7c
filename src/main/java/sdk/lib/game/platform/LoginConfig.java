package sdk.lib.game.platform;

public class LoginConfig {
	/** The access token of the session that the last login kept; null when there is none. */
	public static String sessionToken;
}
