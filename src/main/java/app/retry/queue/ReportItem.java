package app.retry.queue;

import org.json.JSONObject;

/** One record for the server's report act: its type and its data. */
public class ReportItem {
	public int type;
	public JSONObject data;

	public static ReportItem create(int type) {
		ReportItem item = new ReportItem();
		item.type = type;
		return item;
	}
}
