/*
 * Turns a batch of queued report records into one ApiRequest for the report act.
 */
package app.retry.queue;

import app.channel.ApiRequest;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestFactory {
	public static final int ACT_REPORT = 3;

	/** One report request carrying the batch's items, each as {"type", "data"}. */
	public static ApiRequest<JSONObject> createBatch(Context context, List<ReportItem> batch) {
		ApiRequest<JSONObject> request = new ApiRequest<JSONObject>(context, ACT_REPORT);
		JSONArray items = new JSONArray();
		// An empty batch still yields a request with an empty items array. If building an item
		// throws, the error is printed and the request is returned without items.
		try {
			for (ReportItem item : batch) {
				items.put(new JSONObject().put("type", item.type).put("data", item.data));
			}
			request.params.put("items", items);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return request;
	}
}
