package sdk.lib.game.core.session;

/** A session that the server issued: the account, its user id and the access token. */
public class SessionHolder {
	/** The session of the login under way or done; null when there is none. */
	public static SessionHolder current;

	public final String account;
	public final String uid;
	public final String token;

	public SessionHolder(String account, String uid, String token) {
		this.account = account;
		this.uid = uid;
		this.token = token;
	}
}
