/*
 * Adapts a LoginCallback to run one ApiRequest. On start it sends the request through the shared
 * NetworkSession with the given ResponseCallback, and it forwards failures to that same callback.
 */
package app.login.task;

import app.account.store.ResponseCallback;
import app.channel.ApiRequest;
import app.channel.NetworkSession;

import android.content.Context;

public class CallbackLoginTask<T> extends LoginCallback {
    public ApiRequest<T> request;

    public ResponseCallback<T> callback;

    public NetworkSession session;

    public CallbackLoginTask(Context context, ApiRequest<T> request, ResponseCallback<T> callback ) {
        super(context);
        this.request = request;
        this.callback = callback;

    }

    @Override
    public final void onStart(Context context) {
        this.session = NetworkSession.getInstance();
        session.send(request, callback);
    }

    @Override
    public final void onFailure(Context context, int code, String message) {
        if (this.callback != null) {
            // The third argument is always null here.
            this.callback.onFailure(code, message, null);
        }
    }

    @Override
    public final void onFinish(Context context) {

    }
}
