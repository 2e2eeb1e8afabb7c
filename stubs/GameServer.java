/*
 * Stand-in for the game's server (sign-in, account check, reports, payment), which is not rebuilt.
 * A small HTTP server on loopback, started in-process by the example and the tests on a free port;
 * AppConfig.serverUrl points at it. It answers from what it is sent: it issues accounts and tokens,
 * checks tokens, keeps the reports and crash reports it receives, and, as the billing stand-in,
 * answers every payment as unpaid. Only test code sets paid. expire() drops every session, as the
 * real server does when sessions run out.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer {
	public static final int LOGIN = 1, CHECK = 2, REPORT = 3, PAY = 4, LOST_ORDERS = 5;
	public static final int SESSION_INVALID = 1001;

	public final HttpServer http;
	/** Every request body, in the order received. */
	public final List<JSONObject> received = Collections.synchronizedList(new ArrayList<JSONObject>());
	/** Every report item received, with the channel and OAID of its request. */
	public final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<JSONObject>());
	public final Map<String, String> accountsByDevice = new HashMap<String, String>();
	/** token -> account */
	public final Map<String, String> sessions = new HashMap<String, String>();
	public final Map<String, JSONArray> undelivered = new HashMap<String, JSONArray>();
	public volatile boolean paid;

	public GameServer() throws Exception {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/api", exchange -> respond(exchange));
		http.start();
	}

	public String url() {
		return "http://localhost:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public synchronized void expire() {
		sessions.clear();
	}

	public void respond(HttpExchange exchange) {
		try {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			JSONObject request = new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
			received.add(request);
			byte[] answer = answer(request).toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			exchange.close();
		}
	}

	public synchronized JSONObject answer(JSONObject request) throws Exception {
		JSONObject params = request.optJSONObject("params");
		String token = request.optString("token", null);
		String account = token == null ? null : sessions.get(token);
		int act = request.getInt("act");
		if (act == LOGIN) {
			String device = params.optString("device");
			if (device.isEmpty()) {
				return reply(2, "no device", null).put("success", false);
			}
			account = accountsByDevice.get(device);
			if (account == null) {
				account = String.valueOf(100001 + accountsByDevice.size());
				accountsByDevice.put(device, account);
			}
			token = UUID.randomUUID().toString();
			sessions.put(token, account);
			return reply(0, "ok", new JSONObject().put("account", account).put("uid", "u" + account)
					.put("token", token)).put("forceLogin", false);
		}
		// A token that is sent must be held; the other acts need one, reports excepted.
		if ((token != null || act != REPORT) && account == null) {
			return reply(SESSION_INVALID, "session invalid", null);
		}
		if (act == CHECK) {
			return reply(0, "ok", new JSONObject().put("account", account));
		}
		if (act == REPORT) {
			JSONArray items = params.getJSONArray("items");
			for (int i = 0; i < items.length(); i++) {
				reports.add(new JSONObject(items.getJSONObject(i).toString()).put("channel", request.opt("channel"))
						.put("oaid", request.opt("oaid")));
			}
			return reply(0, "ok", null);
		}
		if (act == PAY) {
			if (paid) {
				JSONArray orders = undelivered.computeIfAbsent(account, key -> new JSONArray());
				orders.put(params);
			}
			return reply(0, "ok", new JSONObject().put("paid", paid));
		}
		if (act == LOST_ORDERS) {
			JSONArray orders = undelivered.remove(account);
			return reply(0, "ok", new JSONObject().put("orders", orders == null ? new JSONArray() : orders));
		}
		return reply(3, "unknown act " + act, null);
	}

	public static JSONObject reply(int code, String msg, JSONObject data) throws Exception {
		return new JSONObject().put("code", code).put("msg", msg).put("data", data);
	}
}
