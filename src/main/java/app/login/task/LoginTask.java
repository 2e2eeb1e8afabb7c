/*
 * Runs a two-step login on NetworkSession's executor: a login request retried up to four times,
 * then an account request in checkLogin. Results are reported by posting runnables to the
 * callback's handler. Cancellation is read through the synchronized isCancelled after each network
 * call, and a cancelled run posts nothing further.
 */
package app.login.task;

import app.account.request.AccountRequestBuilder;
import app.channel.ApiRequest;
import app.channel.AppConfig;
import app.channel.LoginRequest;
import app.channel.NetworkSession;

import android.content.Context;

public class LoginTask implements LoginStep {
    public NetworkSession session;

    public LoginCallback callback;
    public boolean cancelled = false;

    public Context context;


    public LoginTask(Context context, LoginCallback callback) {
        this.context = context;
        this.callback = callback;
    }



    public final synchronized boolean isCancelled() {
        return cancelled;
    }

    /**
     * If the feature is off when start is called, start and finish are posted at once. If it turns
     * off before the background job runs, only finish is posted. On success both SuccessRunnable
     * and FinishRunnable are posted; on failure only the error from notifyError.
     */
    public void start() {
        if (AppConfig.Config.settings.isEnabled()) {
            NetworkSession.executor.submit(new Runnable() {
                public void run() {
                    if (LoginTask.this.isCancelled()) {

                    } else if (AppConfig.Config.settings.isEnabled()) {
                        if (LoginTask.this.loginWithRetry()
                                && LoginTask.checkLogin(LoginTask.this)) {
                            callback.handler.post(new SuccessRunnable(callback));
                            LoginTask.notifySuccess(LoginTask.this);
                        }
                    } else {
                        LoginTask.notifySuccess(LoginTask.this);
                    }
                }
            });
            return;
        }
        callback.handler.post(new StartRunnable(callback));
        callback.handler.post(new FinishRunnable(callback));
    }

    public final boolean loginWithRetry() {
        boolean shouldStop;

        String pmid = AppConfig.Config.settings.pmid;
        // With no pmid this returns false without reporting an error, so start posts nothing for
        // the run.
        if (pmid == null || pmid.length() <= 0) {
            shouldStop = true;
        } else {
            shouldStop = false;
        }
        if (shouldStop) {
            return false;
        }
        boolean shouldForce = false;
        boolean shouldRetry = true;
        int retry = 0;
        NetworkSession session;


        // retry counts failed attempts that may be retried. Failures at 0, 1, 2 and 3 take it to 4
        // and report the error, so at most four requests are sent.
        while (shouldRetry && retry <= 3) {
            session = this.newSession();
            LoginRequest request = LoginRequest.create(context, shouldForce);
            session.execute(request, null);
            if (this.isCancelled()) {
                return false;
            }
            // The forceLogin flag from one response is passed into the next request.
            shouldForce = request.forceLogin;
            if (request.errorCode == 0) {
                break;
            }
            // A failed response whose success flag is false stops at once and reports its error.
            shouldRetry = request.success;
            if (shouldRetry) {
                retry++;
                if (retry > 3) {
                    notifyError(request.errorCode, request.errorMessage);
                    return false;
                }
            } else {
                notifyError(request.errorCode, request.errorMessage);
                return false;
            }
        }
        return true;
    }


    public final synchronized NetworkSession newSession() {
        this.session = NetworkSession.getInstance();
        return this.session;
    }

    public final void notifyError(int code, String message) {
        callback.handler.post(new FailureRunnable(callback, code, message));
    }

    public static boolean checkLogin(LoginTask task) {
        NetworkSession session = task.newSession();
        ApiRequest request = AccountRequestBuilder.build(task.context);
        session.execute(request, null);
        // A cancelled task reports neither success nor error.
        boolean cancelled = task.isCancelled();
        boolean ok = false;
        if (!cancelled) {
            if (request.errorCode == 0) {
                ok = true;
            } else {
                task.notifyError(request.errorCode, request.errorMessage);
            }
        }
        return ok;
    }

    public static void notifySuccess(LoginTask task) {
        task.callback.handler.post(new FinishRunnable(task.callback));
    }
}
