/*
 * Names the server environments, and DOMAIN_ONLINE is the only value.
 */
package app.env;

public class ServerEnvironment {
	public enum Domain {
		DOMAIN_ONLINE
	}
}
