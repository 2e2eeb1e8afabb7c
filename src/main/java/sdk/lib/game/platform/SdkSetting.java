/*
 * Holds a network level, NORMAL unless a caller changes it.
 */
package sdk.lib.game.platform;

public class SdkSetting {
	public enum NetworkLevel {
		NORMAL, WEAK_LINE
	}

	public NetworkLevel networkLevel = NetworkLevel.NORMAL;
}
