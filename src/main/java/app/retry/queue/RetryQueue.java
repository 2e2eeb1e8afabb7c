/*
 * Process-wide queue that batches ReportItems and sends them with NetworkSession. Items go into
 * pending under lock. A RetryRunnable is then posted to the main-thread handler after
 * retryDelays[attempt]; it moves to the executor, drains pending with swapPending and sends
 * everything as one batch. A failed batch is queued again for the next attempt, and once attempt
 * reaches 4 it is not scheduled again. The volatile lastRunTime marks the start of the last send
 * and throttles new scheduling.
 */
package app.retry.queue;

import app.channel.ApiRequest;
import app.channel.AppConfig;
import app.channel.NetworkSession;
import app.crash.CommonUtils;
import app.env.ContextHolder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class RetryQueue {
    /**
     * Delays in milliseconds indexed by attempt: 0, 1000, 3000 and 9000, filled by the static
     * initializer.
     */
    public static List<Long> retryDelays = new ArrayList<Long>(4);

    public List<ReportItem> pending;

    public Object lock;

    public ExecutorService executor;

    public final Handler handler;

    public volatile long lastRunTime;


    private RetryQueue() {
        executor = CommonUtils.createExecutor();
        lock = new Object();
        pending = new ArrayList<ReportItem>();
        handler = new Handler(Looper.getMainLooper());
        lastRunTime = SystemClock.elapsedRealtime();
    }

    public static class InstanceHolder {
        /**
         * Created on first access of InstanceHolder.
         */
        public static final RetryQueue INSTANCE = new RetryQueue();
    }

    public static void flushAll() {
        InstanceHolder.INSTANCE.flushOnMainThread();
    }

    public static void submitRecord(Context context, ReportItem record) {
        InstanceHolder.INSTANCE.scheduleRecord(context.getApplicationContext(), record);
    }

    public final void flushOnMainThread() {
        // Runs flush on the main thread, posting it there when called from another thread.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            this.handler.post(new Runnable() {
                public void run() {
                    RetryQueue.runFlush(RetryQueue.this);
                }
            });
        } else {
            flush();
        }
    }

    public final void flush() {
        // Replaces a terminated executor so later runs can still submit work.
        if (executor.isTerminated()) {
            executor = CommonUtils.createExecutor();
        }
        InstanceHolder.INSTANCE.scheduleRecord(ContextHolder.Holder.INSTANCE.context, ReportItem.create(1));
    }

    public final boolean addAllPending(List<ReportItem> batch) {
        synchronized (this.lock) {
            // Returns whether pending was empty before adding, which scheduleRetry uses to tell
            // whether a run is already due.
            boolean wasEmpty = this.pending.size() == 0;
            this.pending.addAll(batch);
            return wasEmpty;
        }
    }

    public final boolean addPending(ReportItem sendRecord) {
        synchronized (this.lock) {
            boolean wasEmpty = this.pending.size() == 0;
            this.pending.add(sendRecord);
            return wasEmpty;
        }
    }

    public final void scheduleRecord(Context context, ReportItem record) {
        List<ReportItem> batch = null;
        // A null record still schedules a run with no new items, which sends whatever is pending.
        if (record != null) {
            batch = new ArrayList<ReportItem>(1);
            batch.add(record);
        }
        scheduleRetry(context, 0, batch);
    }

    public final void scheduleRetry(Context context, int retryCount, List<ReportItem> batch) {
        // At attempt 4 or more, the batch is neither queued nor scheduled.
        if (retryCount < retryDelays.size()) {
            boolean shouldSchedule = true;
            if (!(batch == null || batch.size() <= 0)) {
                if (retryCount == 0) {
                    // A non-empty queue already has a run scheduled, unless the last run is 25 s old or more.
                    boolean wasEmpty = addAllPending(batch);
                    if (!wasEmpty) {
                        // For example, with pending already non-empty and the last run 10 s ago,
                        // the items are only added; if the last run was 30 s ago, a new run is
                        // posted as well.
                        if (SystemClock.elapsedRealtime() - lastRunTime < 25000) {
                            shouldSchedule = false;
                        }
                    }
                } else {
                    // Retries always post a run after adding their items.
                    addAllPending(batch);
                }
            }
            if (shouldSchedule) {
                this.handler.postDelayed(new RetryRunnable(context, retryCount), retryDelays.get(retryCount));
            }
        }
    }

    public final List<ReportItem> swapPending() {
        List<ReportItem> extracted;
        synchronized (this.lock) {
            extracted = this.pending;
            // Swapping in a new list instead of clearing lets the caller use the old one outside
            // the lock while new items go into the new one.
            this.pending = new ArrayList<ReportItem>();
        }
        return extracted;
    }

    public static void runFlush(RetryQueue queue) {
        queue.flush();
    }

    public static boolean sendBatch(Context context, int attempt, List<ReportItem> batch) {
        NetworkSession session = NetworkSession.getInstance();
        ApiRequest request = RequestFactory.createBatch(context, batch);
        session.execute(request, null);
        // Success means errorCode 0. The attempt number is not used here.
        return request.errorCode == 0;
    }

    public static List<ReportItem> drainPending(RetryQueue queue) {
        return queue.swapPending();
    }

    public class RetryRunnable  implements Runnable {
        public Context context;
        public int attempt;
        public RetryRunnable(Context context, int index) {
            this.context = context;
            this.attempt = index;
        }
        public void run() {
            // Runs on the main thread. When the executor is terminated the run is skipped, and
            // pending items stay until a later run drains them.
            if (RetryQueue.this.executor.isTerminated()) {

            } else {
                RetryQueue.this.executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        retrySend(RetryRunnable.this);
                    }
                });
            }
        }


        public void retrySend(RetryRunnable retry) {
            if (!retry.isInterrupted()) {
                List<ReportItem> pending = RetryQueue.drainPending(retry.getOuter());
                if (pending.size() > 0) {
                    // Without an account the items go back to pending with no new run posted. They
                    // wait for the next submit or flush.
                    if (AppConfig.Config.settings.getAccount() == null) {
                        retry.getOuter().addAllPending(pending);
                    } else {
                        // Stamped before sending, so the 25 s window counts from the start of the
                        // send.
                        retry.getOuter().lastRunTime = SystemClock.elapsedRealtime();
                        if (!sendBatch(retry.context, retry.attempt, pending) && !retry.isInterrupted()) {
                            // For example, a failure at attempt 1 becomes attempt 2 and runs again
                            // after 3000 ms.
                            retry.attempt++;
                            retry.getOuter().scheduleRetry(retry.context, retry.attempt, pending);
                        }
                    }
                }
            }
        }

        public final boolean isInterrupted() {
            if (Thread.currentThread().isInterrupted()) {
                return true;
            }
            return false;
        }
        private RetryQueue getOuter() {
            return RetryQueue.this;
        }
    }

    static {
        Collections.addAll(retryDelays, 0L, 1000L, 3000L, 9000L);
    }

}
