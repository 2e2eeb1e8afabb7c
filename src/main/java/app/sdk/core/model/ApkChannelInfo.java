package app.sdk.core.model;

import java.util.HashMap;
import java.util.Map;

/** What an APK's channel stamp says: the channel, and every key of the stamp. */
public class ApkChannelInfo {
	public String channel;
	public Map<String, String> extras = new HashMap<String, String>();
}
