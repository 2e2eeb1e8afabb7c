/*
 * Carries an ApiRequest through one HTTP POST and turns each outcome it catches into the request's
 * error code and message before dispatching. A decoded answer keeps the server's code. No network,
 * a non-2xx status or an I/O failure gives -1, other exceptions give -2, and Integer.MIN_VALUE
 * means encoding or decoding failed. send queues the same work on the shared pool, so its callback
 * runs on a pool thread.
 */
package app.channel;

import app.account.store.ResponseCallback;
import app.account.store.tracker.ReportTracker;
import sdk.lib.common.util.res.ApkChannelParser;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends ApiRequests over HTTP. execute runs on the calling thread, send on the shared executor;
 * either way the outcome is dispatched to the callback on the thread that ran the request.
 */
public class NetworkSession {

	/**
	 * Two threads are shared by every send, so at most two requests run at once and later ones
	 * wait in the queue.
	 */
	public static final ExecutorService executor = Executors.newFixedThreadPool(2);

	public static final NetworkSession INSTANCE = new NetworkSession();

	public static NetworkSession getInstance() {
		return INSTANCE;
	}

	public <T> void send(final ApiRequest<T> request, final ResponseCallback<T> callback) {
		executor.submit(new Runnable() {
			public void run() {
				execute(request, callback);
			}
		});
	}

	public <T> void execute(ApiRequest<T> request, ResponseCallback<T> callback) {
		Log.i("ExamplePlatformSDK", "REQUEST URL: " + request.getUrl() + "  REQUEST ACT: " + request.act + " START");
		if (!ApkChannelParser.isNetworkAvailable(request.context)) {
			request.setError(-1, request.formatMessage("Net not connected."));
			request.dispatch(callback);
			return;
		}
		HttpURLConnection conn = null;
		try {
			conn = ApkChannelParser.openConnection(request.context, new URL(request.getUrl()));
			conn.setRequestMethod("POST");
			byte[] data = request.getPostData();
			// Null means building the body threw, and then nothing is sent.
			if (data == null) {
				request.setError(Integer.MIN_VALUE, request.errorMessage("encode error"));
			} else {
				request.setupConnection(conn);
				OutputStream os = conn.getOutputStream();
				os.write(data);
				os.close();
				int rc = conn.getResponseCode();
				// For example, status 500 on the account check gives -1 with "act 2: http 500",
				// and the body is not read.
				if (rc < 200 || rc >= 300) {
					request.setError(-1, request.formatMessage("http %d", rc));
				} else {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buffer = new byte[512];
					InputStream is = conn.getInputStream();
					// Reads in 512-byte chunks until read returns -1, so an answer of any length
					// reaches handleResponse whole.
					for (int br = is.read(buffer); br != -1; br = is.read(buffer)) {
						bos.write(buffer, 0, br);
					}
					request.handleResponse(bos.toByteArray());
				}
			}
			request.dispatch(callback);
		} catch (IOException ex) {
			Log.i(NetworkSession.class.getSimpleName(), ex.toString());
			onNetworkError(request, callback);
			// A timeout is dispatched as a network error and is also counted for its act.
			if (ex instanceof SocketTimeoutException) {
				ReportTracker.INSTANCE.reportTimeout(request.act, request.getUrl());
			}
		} catch (Exception ex) {
			Log.i(NetworkSession.class.getSimpleName(), ex.toString());
			onRequestFailed(request, callback, ex.getMessage());
		} finally {
			closeConnection(conn);
		}
	}

	public <T> void onNetworkError(ApiRequest<T> request, ResponseCallback<T> callback) {
		request.setError(-1, request.errorMessage("network error"));
		request.dispatch(callback);
	}

	public <T> void onRequestFailed(ApiRequest<T> request, ResponseCallback<T> callback, String message) {
		request.setError(-2, request.errorMessage(message));
		request.dispatch(callback);
	}

	public void closeConnection(HttpURLConnection conn) {
		if (conn != null) {
			conn.disconnect();
		}
	}
}
