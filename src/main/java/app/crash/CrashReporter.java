/*
 * Reports an uncaught exception before handing it on. In the online server environment, for a
 * build that is not debuggable and not on channel "90001", it builds one crash item and posts it
 * over HTTP right away on the crashing thread. The item holds the Build fields and the stack
 * traces, and uploads are spaced at least 8 seconds apart by a timestamp kept in shared
 * preferences. After that it always passes the throwable to ErrorReporter when a context is
 * available. It then either calls the saved defaultHandler or kills the process. The public
 * context and defaultHandler fields are read here but never assigned in this class.
 */
package app.crash;

import app.account.store.tracker.ReportTracker;
import app.channel.ApiRequest;
import app.channel.AppConfig;
import app.channel.ChannelManager;
import app.channel.NetworkSession;
import app.env.ContextHolder;
import app.env.ServerEnvironment;
import app.feed.crawl.ErrorReporter;
import app.retry.queue.ReportItem;
import app.retry.queue.RequestFactory;
import sdk.lib.common.util.res.ApkChannelParser;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

    /**
     * 系统默认的UncaughtException处理类
     */
    public Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * 提供Context对象
     */
    public Context context;

    /**
     * 单例模式
     */
    public static CrashReporter instance = new CrashReporter();

    /**
     * 拦截未捕获的excpetion
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Putting the saved handler back as the process default first means any later uncaught
        // exception, on any thread, goes straight to it instead of coming back into this method
        // while a report may still be in flight.
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            // The upload below runs on whatever thread crashed, which may be the main thread.
            // Allowing everything in the thread policy stops StrictMode from objecting to the
            // blocking network and disk work that follows.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Only the online server environment uploads anything. Other environments skip straight to
        // ErrorReporter and the handler chain.
        if (AppConfig.environment == ServerEnvironment.Domain.DOMAIN_ONLINE) {
            Context appContext = ContextHolder.Holder.INSTANCE.context;
            boolean isDebug;
            try {
                // This tests the FLAG_DEBUGGABLE bit of the application flags. If reading it
                // throws, for example because no context is held, the build is treated as
                // non-debug, so the report is still sent.
                isDebug = (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            } catch (Exception e) {
                isDebug = false;
            }
            // Debuggable builds and channel "90001" skip the upload. They still reach
            // ErrorReporter and the handler chain at the end.
            if (!isDebug && !ChannelManager.INSTANCE.getChannel().equals("90001")) {
                boolean isTooOften = false;

                // getLong returns 0 when no crash has been recorded yet. timeSince then equals the
                // current epoch time, which is far above 8000, so the first crash always uploads.
                Long lastReport = PreferenceStore.getInstance(context).preferences.getLong("lastCrashReport", 0L);

                if (lastReport != null) {
                    long timeSince = System.currentTimeMillis() - lastReport.longValue();
                    // Example: last upload at t=1000 ms and a crash at t=6000 ms gives 5000 <
                    // 8000, so this crash is skipped. The timestamp is not refreshed, so the 8
                    // second window always counts from the last crash that was sent.
                    if (timeSince < 8000) {
                        isTooOften = true;
                    } else {
                        PreferenceStore pref = PreferenceStore.getInstance(context);
                        long now = System.currentTimeMillis();
                        SharedPreferences.Editor editor = pref.preferences.edit();
                        editor.putLong("lastCrashReport", now);
                        // commit writes synchronously, so the new timestamp is saved before the
                        // process may be killed at the end of this method.
                        editor.commit();
                    }
                }

                if (!isTooOften) {
                    List<ReportItem> array = new ArrayList<ReportItem>();

                    // crash report item
                    ReportItem item = ReportItem.create(54);

                    // The JSON object gets two string keys, Device and Log, and becomes the data
                    // of the single report item.
                    JSONObject crashJson = new JSONObject();


                    StringBuffer deviceInfoStringBuffer = new StringBuffer();

                    // Build's fields are static, which is why get(null) works. setAccessible lets
                    // private fields be read too. If a field's value is null, toString throws; the
                    // catch logs a message and moves on to the next field.
                    Field[] fields = Build.class.getDeclaredFields();
                    for (Field field : fields) {
                        try {
                            field.setAccessible(true);
                            deviceInfoStringBuffer.append(field.getName());
                            deviceInfoStringBuffer.append("=");
                            deviceInfoStringBuffer.append(field.get(null).toString());
                            deviceInfoStringBuffer.append("\n");
                            Log.d("ExamplePlatformSDK", field.getName() + " : " + field.get(null));
                        } catch (Exception e) {
                            Log.d("ExamplePlatformSDK", "an error occured when collect crash info");
                        }
                    }

                    //得到异常信息 e
                    StringWriter stringWriter = new StringWriter();
                    PrintWriter writer = new PrintWriter(stringWriter);
                    // printStackTrace writes the throwable's own trace. The loop then prints each
                    // cause as a full trace of its own, following getCause until it returns null.
                    throwable.printStackTrace(writer);
                    Throwable cause = throwable.getCause();
                    // 循环着把所有的异常信息写入writer中
                    while (cause != null) {
                        cause.printStackTrace(writer);
                        cause = cause.getCause();
                    }
                    // Closing the PrintWriter flushes everything it holds into the StringWriter
                    // before toString reads it.
                    writer.close();// 记得关闭
                    String log = stringWriter.toString();
                    // Long traces are cut down. A 12000-character log keeps characters 0 to 9998,
                    // which is 9999 characters. Logs of 10000 characters or fewer are sent whole.
                    if (log != null && log.length() > 10000) {
                        log = log.substring(0, 9999);
                    }

                    // A JSONException here is only logged. The item is still sent with whatever
                    // keys were already put.
                    try {
                        crashJson.put("Device", deviceInfoStringBuffer.toString());
                        crashJson.put("Log", log);
                    } catch (JSONException e) {
                        Log.d("ExamplePlatformSDK", "an error occured when put crash info into json.");

                    }

                    item.data = crashJson;
                    array.add(item);

                    // send log
                    NetworkSession sess = NetworkSession.getInstance();
                    // The one-item list becomes a batch request. The block below then sends it
                    // inline and blocking, so the upload is finished before the handler chain or
                    // the process kill at the end.
                    ApiRequest request = RequestFactory.createBatch(context, array);
                    {

                        // Log to output
                        Log.i("ExamplePlatformSDK", "REQUEST URL: " + request.getUrl()
                                + "  REQUEST ACT: " + request.act + " START");

                        // Make sure network is avaliable
                        if (ApkChannelParser.isNetworkAvailable(request.context)) {

                            // Initialize the http client
                            HttpURLConnection conn = null;

                            // An IOException goes to onNetworkError, and any other exception goes
                            // to onRequestFailed. In every case the finally block closes the
                            // connection.
                            try {

                                // Connect
                                conn = ApkChannelParser.openConnection(request.context,
                                        new URL(request.getUrl()));
                                conn.setRequestMethod("POST");

                                // Write flux
                                byte[] data = request.getPostData();
                                // Bad data, just returns
                                if (data == null) {
                                    // If the post data cannot be produced, the request gets error
                                    // code Integer.MIN_VALUE and is dispatched with null, and
                                    // nothing is written to the connection.
                                    request.setError(Integer.MIN_VALUE, request
                                            .errorMessage("encode error"));
                                    request.dispatch(null);
                                } else {
                                    // Connection setup happens before getOutputStream, because
                                    // HttpURLConnection rejects changes to request properties once
                                    // the connection has been opened for writing.
                                    request.setupConnection(conn);

                                    // Write postdata
                                    OutputStream os = new BufferedOutputStream(
                                            conn.getOutputStream());
                                    os.write(data);
                                    os.flush();
                                    os.close();

                                    // Browse response
                                    int rc = conn.getResponseCode();
                                    // Any status outside 200 to 299 sets error -1 with a formatted
                                    // message; a 404, for example, gives "http 404". This branch
                                    // does not read the response body.
                                    if (rc < 200 || rc >= 300) {
                                        Log
                                                .d("ExamplePlatformSDK",
                                                        "REQUEST ACT: "
                                                                + request.act
                                                                + " HTTP ERR: "
                                                                + rc);
                                        request
                                                .setError(
                                                        -1,
                                                        request
                                                                .formatMessage(
                                                                        "http %d",
                                                                        rc));
                                    } else {

                                        // Read response data
                                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                        // The body is read in 512-byte chunks until read returns
                                        // -1. The whole byte array then goes to handleResponse.
                                        byte[] buffer = new byte[512];
                                        InputStream is = conn
                                                .getInputStream();
                                        while (true) {
                                            int br = is.read(buffer);
                                            if (br == -1) {
                                                break;
                                            }
                                            bos.write(buffer, 0, br);
                                        }

                                        byte[] input = bos.toByteArray();
                                        bos.flush();
                                        bos.close();
                                        request.handleResponse(input);
                                    }
                                }
                            } catch (IOException ex) {
                                Log.i(NetworkSession.class.getSimpleName(), ex.toString());
                                sess.onNetworkError(request, null);
                                ex.printStackTrace();
                                // Socket timeouts are also reported to ReportTracker with the
                                // request act and URL, on top of the network error callback.
                                if (ex instanceof SocketTimeoutException) {
                                    ReportTracker.INSTANCE.reportTimeout(request.act, request.getUrl());
                                }
                            } catch (Exception ex) {
                                Log.i(NetworkSession.class.getSimpleName(), ex.toString());
                                sess.onRequestFailed(request, null, ex.getMessage());
                                ex.printStackTrace();
                            } finally {
                                sess.closeConnection(conn);
                            }
                        } else {
                            Log.d("ExamplePlatformSDK", "REQUEST ACT: " + request.act
                                    + " Network Not Avaliable");
                            // With no network, the request gets error -1 and is dispatched with
                            // null, and no connection is opened.
                            request
                                    .setError(-1, request.formatMessage("Net not connected."));
                            request.dispatch(null);
                        }
                    }
                }
            }
        }


        // This step runs no matter what the environment, debug flag, throttle or upload outcome
        // was. It is skipped only when no context is held or the throwable is null.
        Context reporterContext = ContextHolder.Holder.INSTANCE.context;

        if (reporterContext != null && throwable != null) {
            ErrorReporter.INSTANCE.report(reporterContext, throwable, false);
        }

        // If there is a saved handler, the crash goes on to it. Otherwise this method ends the
        // process itself, first by killing its own pid and then with exit status 1.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }
}
