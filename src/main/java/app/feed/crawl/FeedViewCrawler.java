/*
 * Tracks what a user sees in an Android activity and reports it through CrawlerHub. Resume, pause,
 * view-tracking and scan requests capture a timestamp on the calling thread, then post work to one
 * background HandlerThread, where the tasks run one at a time in post order. Resume decides
 * whether a tracking session is active. Scans record candidate views and per-child on-screen
 * ScreenEvents in entryMap. Pause closes open records, posts ViewReport, ViewEvent and ScreenEvent
 * batches to CrawlerHub's handler, then clears the shared maps and lists. Work that must touch
 * live views, such as scroll listeners and WebView sizing, is sent to the UI thread with
 * runOnUiThread.
 */
package app.feed.crawl;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

import app.crash.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class FeedViewCrawler {

    /**
     * Shared instance. Each construction starts its own HandlerThread, so extra instances also get
     * their own background thread and separate state.
     */
    public static final FeedViewCrawler instance = new FeedViewCrawler();
    /**
     * Bound to the looper of the thread started in the constructor. Every Runnable this class
     * posts runs there, one at a time, in post order.
     */
    public Handler handler = null;//异步回调主handler
    /**
     * Created lazily by the UI task at the end of flushViews and passed to removeScrollListeners.
     * Removal matches listeners by instance, so the same object must be the one that was added.
     */
    public ViewTreeObserver.OnScrollChangedListener scrollListener = null;//滚动监听器
    public Context appContext = null;
    /**
     * Set by flushViews to the paused activity's name. startTracking compares the next resumed
     * activity against it.
     */
    public String activityName;
    /**
     * Time of the last updateCurrentView that found a usable view. Reset to 0 by resetCurrentView,
     * and by flushViews when the recorded page belongs to another activity.
     */
    public long viewStartTime = 0L;
    public String pageTitle;
    /**
     * Resume timestamp. It is the start of the ViewReport duration, and isLongEnough and
     * isQuickRepeat measure from it.
     */
    public long activityStartTime = 0L;
    public String pageName;
    /**
     * viewKey, viewFlag and pageSignature describe the current page together with pageName and
     * pageTitle. updateCurrentView sets them and resetCurrentView clears them as a group.
     */
    public String viewKey;
    public boolean viewFlag = false;
    public String pageSignature;
    /**
     * When true, captureViews stores pendingViews and flushViews builds a ViewReport. Only
     * startTracking changes it.
     */
    public boolean tracking = false;
    /**
     * Set true by the resume task and false by the pause task, on the handler thread; setEnabledOn
     * writes it directly from whatever thread calls it.
     */
    public boolean enabled = true;
    /**
     * Views that currently carry the scroll listener. It is a synchronized list because
     * snapshotViews reads it on the handler thread while removeScrollListeners clears it on the UI
     * thread.
     */
    public List<WeakReference<View>> trackedViews = Collections.synchronizedList(new ArrayList<WeakReference<View>>());
    /**
     * Volatile because shouldSkipView reads it on both the handler thread and the UI thread.
     */
    public volatile TrackMode trackMode = TrackMode.TRACK_ALL;
    public WeakReference<Activity> activityRef = null;

    /**
     * Candidate views for the page size report, in EntryComparator order with the root view
     * appended last. captureViews stores it at most once per session, and flushViews uses the
     * first live entry.
     */
    public List<WeakReference<View>> pendingViews = new ArrayList<WeakReference<View>>();
    /**
     * Keeps captureViews from replacing pendingViews after the first capture; flushViews resets
     * it.
     */
    public boolean captured = false;
    /**
     * Per view, the ViewEvent list built by recordViewEvent. flushViews closes, reports and clears
     * it. Keys are WeakReferences, which compare by reference, so lookups scan entries and compare
     * the referents.
     */
    public HashMap<WeakReference<View>, ArrayList<ViewEvent>> viewRecords = new HashMap<WeakReference<View>, ArrayList<ViewEvent>>();
    /**
     * Per parent container, a map from a ScreenEvent.buildKey key to the events for one child.
     * stats fills it; flushViews merges, reports and clears it.
     */
    public HashMap<WeakReference<View>, HashMap<String, ArrayList<ScreenEvent>>> entryMap = new HashMap<WeakReference<View>, HashMap<String, ArrayList<ScreenEvent>>>();
    /**
     * Last delayed snapshot task. A new request removes it first, so a burst of requests runs only
     * one snapshot.
     */
    public Runnable pendingRunnable = null;
    /**
     * webScale and webHeight are read by measureView after the UI-thread WebSizeLoader task. Their
     * product is taken as the WebView content height.
     */
    public float webScale = 0f;
    public float webHeight = 0f;
    /**
     * Monitor that measureView waits on, for up to 5000 ms, while the WebView size is read on the
     * UI thread.
     */
    public Object lock = new Object();

    /**
     * Starts a background HandlerThread and binds handler to its looper, so every task below runs
     * in order, off the UI thread.
     */
    public FeedViewCrawler() {
        HandlerThread thread = new HandlerThread("feedViewCrawlerThread");
        thread.start();

        handler = new Handler(thread.getLooper());
    }

    /**
     * 记录当前View
     *
     * @param: crawler
     * @param: view
     * @param: activity
     * @param: startTime
     */
    public static void updateCurrentViewOn(FeedViewCrawler crawler, View view, Activity activity, long startTime) {
        // Direct call: it runs on the caller's thread, not through handler.
        crawler.updateCurrentView(view, activity, startTime);
    }

    /**
     * 设置追踪启用状态
     *
     * @param: crawler
     * @param: enabled
     *
     * @return:
     */
    public static boolean setEnabledOn(FeedViewCrawler crawler, boolean enabled) {
        // Returns its argument so the caller can use the new value in an expression.
        crawler.enabled = enabled;
        return enabled;
    }

    /**
     * 页面启用时调用
     *
     * @param activity activity
     */
    public void onActivityResume(final Activity activity) {
        // A null activity posts nothing.
        if (null == activity) {
            return;
        }

        // The weak reference keeps a queued task from holding a finished activity. The timestamp
        // is taken now, so the recorded resume time is the call time, not the time the queue
        // reaches the task.
        final WeakReference<Activity> ref = new WeakReference<>(activity);
        final long timestamp = System.currentTimeMillis();

        handler.post(new Runnable() {
            @Override
            public void run() {
                enabled = true;
                Activity newActivity = ref.get();
                if (null == newActivity) {
                    return;
                }

                startTracking(newActivity, timestamp);
            }
        });
    }

    /**
     * 启用追踪
     *
     * @param activity activity
     */
    public final void startTracking(Activity activity, long timestamp) {
        // activityStartTime must be assigned before isQuickRepeat, which reads it as an argument.
        // Example: a page in "A" was updated at 1000, A paused, and B resumed at 3000. newName "B"
        // differs from pageName "A", pageName equals activityName "A", and 3000 - 1000 = 2000 lies
        // in (0, 5000), so tracking becomes true.
        appContext = activity.getApplicationContext();
        activityRef = new WeakReference<>(activity);
        activityStartTime = timestamp;
        String newName = CommonUtils.getActivityName(activity);
        // tracking changes only when the resumed activity's name differs from activityName from the
        // last pause; otherwise it keeps its previous value.
        if (!CommonUtils.isSameName(newName, activityName)) {
            tracking = false;

            if (isQuickRepeat(newName, pageName, activityName, viewStartTime, activityStartTime, activity)) {
                tracking = true;
            }
        }
    }

    /**
     * 停用追踪
     *
     * @param activity activity
     */
    public void onActivityPause(final Activity activity) {
        // Mirrors onActivityResume. The pause task clears enabled and flushes everything with the
        // pause timestamp.
        if (null == activity) {
            return;
        }

        final WeakReference<Activity> ref = new WeakReference<>(activity);
        final long timestamp = System.currentTimeMillis();
        handler.post(new Runnable() {
            @Override
            public void run() {
                enabled = false;
                final Activity newActivity = ref.get();
                if (null == newActivity) {
                    return;
                }

                flushViews(newActivity, timestamp);
            }
        });
    }

    /**
     * 记录view
     *
     * @param: view
     * @param: activity
     */
    public void trackView(final View view, final Activity activity) {
        // Drops the request when either the view or the activity has been collected before the
        // task runs.
        if (null == view || null == activity) {
            return;
        }

        final WeakReference<Activity> ref = new WeakReference<>(activity);
        final WeakReference<View> viewRef = new WeakReference<>(view);
        final long timestamp = System.currentTimeMillis();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Activity newActivity = ref.get();
                if (null == newActivity) {
                    return;
                }
                View newView = viewRef.get();
                if (null == newView) {
                    return;
                }

                updateCurrentView(view, newActivity, timestamp);
            }
        });
    }

    /**
     * 构造页面id
     *
     * @param: activity
     * @param: pageData
     * @param: allData
     *
     * @return:
     */
    public String buildPageSignature(Activity activity, View pageData, View allData) {
        // Builds the page id that goes into the ViewReport. Title, view id, view chain and key
        // come from pageData; the view paths and the mark flag come from allData. A missing or
        // empty "title" leaves the title empty.
        Map<String, String> pageDate = CommonUtils.getTextFields(pageData);
        String pageTitle = "";
        if (null != pageDate && pageDate.size() > 0 && !TextUtils.isEmpty(pageDate.get("title"))) {
            pageTitle = pageDate.get("title");
        }

        String pageViewId = CommonUtils.getViewId(pageData);
        String pageActivityName = CommonUtils.getActivityName(activity);
        String pageViewPath = CommonUtils.getViewPath(allData);
        boolean pageFlag = CommonUtils.isMarked(allData);
        String pageParentName = CommonUtils.getActivityName(activity);
        String allViewPath = CommonUtils.getViewPath(allData, pageParentName);
        JSONArray pageViewChain = CommonUtils.getViewChain(activity, pageData);
        String pageViewKey = CommonUtils.getViewKey(pageData, pageViewPath);

        return ScreenEvent.buildKey(pageViewId, pageActivityName, pageViewChain, pageTitle, pageViewKey, allViewPath, pageFlag);
    }

    /**
     * 记录当前View
     *
     * @param: view
     * @param: activity
     * @param: startTime
     */
    public final void updateCurrentView(View view, Activity activity, long startTime) {
        // The page is the target found from the view, narrowed to its scroll target.
        View allData = CommonUtils.findTargetView(view, activity);
        View pageData = CommonUtils.findScrollTarget(allData);
        // No scroll target: outside a tracking session the page fields are cleared; inside one
        // they keep their previous values, so flushViews can still report them.
        if (null == pageData) {
            // 新建的页面记录重置
            if (!tracking) {
                resetCurrentView();
            }
            return;
        }
        // A view excluded by trackMode is handled like a missing target.
        if (shouldSkipView(pageData)) {
            // 新建的页面记录重置
            if (!tracking) {
                resetCurrentView();
            }
            return;
        }

        // All page fields are overwritten together, so flushViews sees one consistent page.
        viewStartTime = startTime;
        pageName = CommonUtils.getActivityName(activity);
        pageTitle = "";

        Map<String, String> pageDate = CommonUtils.getTextFields(allData);
        if (null != pageDate && pageDate.size() > 0 && !TextUtils.isEmpty(pageDate.get("title"))) {
            pageTitle = pageDate.get("title");
        }

        viewKey = CommonUtils.getViewPath(pageData, pageName);
        viewFlag = CommonUtils.isMarked(pageData);
        pageSignature = buildPageSignature(activity, allData, pageData);
    }

    /**
     * 重设当前页的信息
     *
     */
    public final void resetCurrentView() {
        // Empty strings, not null, so later TextUtils.isEmpty checks treat the page as absent.
        viewStartTime = 0L;

        pageName = "";
        pageTitle = "";

        viewKey = "";
        viewFlag = false;
        pageSignature = "";
    }

    /**
     * 记录活动页面
     *
     * @param: activity
     */
    public void scheduleActivityScan(Activity activity) {
        // Posts captureViews with the call timestamp; does nothing if the activity is gone when
        // the task runs.
        if (null == activity) {
            return;
        }

        final WeakReference<Activity> ref = new WeakReference<>(activity);
        final long timestamp = System.currentTimeMillis();

        handler.post(new Runnable() {
            @Override
            public void run() {
                Activity newActivity = ref.get();
                if (null == newActivity) {
                    return;
                }

                captureViewsOn(FeedViewCrawler.this, newActivity, timestamp);
            }
        });
    }

    /**
     * 触发页面更新
     *
     * @param: ref
     */
    public void scheduleDelayedSnapshot(WeakReference<Activity> ref) {
        // Debounced snapshot. Example: calls at t=0, 100 and 200 ms leave only the last task,
        // which runs at about 550 ms with timestamp 200. pendingRunnable is read and written on
        // the caller's thread, not on handler.
        if (null == ref) {
            return;
        }

        final WeakReference<Activity> activityRef = ref;
        final long timestamp = System.currentTimeMillis();

        Runnable screenTask = new Runnable() {
            @Override
            public void run() {
                Activity newActivity = activityRef.get();
                if (null == newActivity) {
                    return;
                }

                snapshotViewsOn(FeedViewCrawler.this, newActivity, timestamp);
            }
        };

        // Removing the previous task is what merges rapid calls into one snapshot.
        if (null != pendingRunnable) {
            handler.removeCallbacks(pendingRunnable);
        }

        pendingRunnable = screenTask;
        handler.postDelayed(screenTask, 350);
    }

    /**
     * 获取页面快照
     *
     * @param: activity
     * @param: timestamp
     */
    public final void captureViews(Activity activity, long timestamp) {
        // Walks the whole view tree. When a tracking session is active, not yet captured, and more
        // than 50 ms have passed since resume, it stores the measured views, sorted by
        // EntryComparator, as pendingViews, with the root view added last as a fallback. Both
        // lists are then handed to CaptureViewsTask on the UI thread.
        HashMap<View, Integer> view2Size = new HashMap<>();
        ArrayList<View> pageDataViews = new ArrayList<>();
        ArrayList<View> allDataViews = new ArrayList<>();

        View rootView = CommonUtils.getRootView(activity);

        collectViews(activity, rootView, view2Size, pageDataViews, allDataViews);

        if (tracking && !captured && isLongEnough(activityStartTime, timestamp)) {
            List<Map.Entry<View, Integer>> entryList = new ArrayList<>(view2Size.entrySet());
            Collections.sort(entryList, new EntryComparator(this));

            // Only weak references are kept, so stored candidates don't hold views after the
            // activity is gone.
            List<WeakReference<View>> weakRefs = new ArrayList<>(entryList.size());
            for (Map.Entry<View, Integer> entry : entryList) {
                WeakReference<View> ref = new WeakReference<>(entry.getKey());
                weakRefs.add(ref);
            }
            weakRefs.add(new WeakReference<>(rootView));
            pendingViews = weakRefs;
            captured = true;
        }

        if (null != activity) {
            activity.runOnUiThread(new CaptureViewsTask(this, allDataViews, timestamp, pageDataViews, activity));
        }
    }

    /**
     * 获取页面快照
     *
     * @param: crawler
     * @param: activity
     * @param: timestamp
     */
    public static void captureViewsOn(FeedViewCrawler crawler, Activity activity, long timestamp) {
        // Direct call on the caller's thread; scheduleActivityScan uses it from the handler
        // thread.
        crawler.captureViews(activity, timestamp);
    }

    /**
     * 刷新页面
     *
     * @param: activity
     * @param: timestamp
     */
    public final void flushViews(Activity activity, long timestamp) {
        // Runs on pause. It reports the page size if tracking, closes and reports ViewEvents,
        // merges and reports ScreenEvents, clears every record, then removes scroll listeners on
        // the UI thread. Each report is posted to CrawlerHub's handler, not sent here.
        activityName = CommonUtils.getActivityName(activity);
        // When the recorded page belongs to another activity, viewStartTime goes to 0. The next
        // isQuickRepeat then measures from 0, and with millisecond clock values that difference
        // falls outside the 5000 ms window.
        if (!TextUtils.isEmpty(pageName) && !pageName.equals(activityName)) {
            viewStartTime = 0L;
        }

        if (tracking) {
            long startTime = activityStartTime;

            List<WeakReference<View>> tempViews = pendingViews;
            if (null != tempViews) {
                // With no candidates captured, the root view is used, so a tracking session still
                // has a view to measure.
                if (0 == tempViews.size()) {
                    View rootView = CommonUtils.getRootView(activity);
                    tempViews.add(new WeakReference<>(rootView));
                }

                View bestView = null;
                // The first live reference wins, so the order set by captureViews decides which
                // view is measured.
                for (WeakReference<View> viewRef : tempViews) {
                    if (null == viewRef) {
                        continue;
                    }

                    View tempViewRef = viewRef.get();
                    if (null != tempViewRef) {
                        bestView = tempViewRef;
                        break;
                    }
                }

                // The report needs both a title and a key from updateCurrentView; otherwise only
                // the cleanup below runs.
                if (!TextUtils.isEmpty(pageTitle) && !TextUtils.isEmpty(viewKey)) {
                    final String curActivityName = CommonUtils.getActivityName(activity);
                    String curPageTitle = "";
                    if (null != activity) {
                        CharSequence charTitle = activity.getTitle();
                        if (null != charTitle) {
                            curPageTitle = charTitle.toString();
                        }
                    }
                    if (TextUtils.isEmpty(curPageTitle)) {
                        curPageTitle = "";
                    }

                    // Titles longer than 256 characters are cut to their first 256.
                    final int MAX_PAGETITLE = 256;//页面标题最大长度
                    if (curPageTitle.length() > MAX_PAGETITLE) {
                        curPageTitle = curPageTitle.substring(0, MAX_PAGETITLE);
                    }

                    // Measured size and content size are converted with toPixels, and each
                    // dimension keeps the larger value. Example: measured 1080x2000 and content
                    // 1080x3500 give width 1080 and height 3500.
                    ArrayList<Integer> listSize = measureView(activity, bestView);
                    int width = CommonUtils.toPixels(appContext, listSize.get(0));
                    int height = CommonUtils.toPixels(appContext, listSize.get(1));

                    ArrayList<Integer> contentSize = CommonUtils.getContentSize(bestView);
                    int contentWidth = CommonUtils.toPixels(appContext, contentSize.get(0));
                    int contentHeight = CommonUtils.toPixels(appContext, contentSize.get(1));

                    if (contentWidth > width) {
                        width = contentWidth;
                    }

                    if (contentHeight > height) {
                        height = contentHeight;
                    }

                    // A zero width or height produces no ViewReport.
                    if (0 != width && 0 != height) {
                        // The duration is pause time minus resume time, e.g. 9000 - 4000 = 5000
                        // ms.
                        ViewReport viewEvent = new ViewReport(curActivityName,
                                curPageTitle,
                                pageTitle,
                                timestamp - startTime,
                                startTime,
                                contentWidth,
                                contentHeight,
                                width,
                                height,
                                viewKey,
                                viewFlag, pageSignature);
                        final ViewReport curViewEvent = viewEvent;

                        final Context context = appContext;
                        CrawlerHub crawlerHub = CrawlerHub.instance;
                        crawlerHub.handler.post(new ReportViewTask(crawlerHub, context, curViewEvent));
                    }
                }
            }

            // Clearing pendingViews and captured lets the next session capture new candidates.
            pendingViews.clear();
            captured = false;
        }

        HashMap<WeakReference<View>, ArrayList<ViewEvent>> viewMap = viewRecords;
        HashMap<WeakReference<View>, HashMap<String, ArrayList<ScreenEvent>>> screenMap = entryMap;

        // Closes open ViewEvents, whose end equals their start, by moving their start to the pause
        // time. That leaves end before start, which recordViewEvent treats as closed.
        for (Map.Entry<WeakReference<View>, ArrayList<ViewEvent>> entry : viewMap.entrySet()) {
            if (null == entry) {
                continue;
            }

            ArrayList<ViewEvent> viewEvents = entry.getValue();
            if (null == viewEvents || viewEvents.size() == 0) {
                continue;
            }

            for (ViewEvent viewEvent : viewEvents) {
                if (null == viewEvent) {
                    continue;
                }

                if (viewEvent.endTime == viewEvent.startTime) {
                    viewEvent.startTime = timestamp;
                }
            }
        }

        // Closes open ScreenEvents with the pause time. Example: beginTime 1000 and pause at 4000
        // give durationText "3000".
        for (Map.Entry<WeakReference<View>, HashMap<String, ArrayList<ScreenEvent>>> entry : screenMap.entrySet()) {
            if (null == entry) {
                continue;
            }

            HashMap<String, ArrayList<ScreenEvent>> screenEvents = entry.getValue();
            if (null == screenEvents || screenEvents.size() == 0) {
                continue;
            }

            for (Map.Entry<String, ArrayList<ScreenEvent>> screenEntry : screenEvents.entrySet()) {
                if (null == screenEntry) {
                    continue;
                }

                ArrayList<ScreenEvent> sameEvents = screenEntry.getValue();
                if (null == sameEvents || sameEvents.size() == 0) {
                    continue;
                }

                for (ScreenEvent screenEvent : sameEvents) {
                    if (null == screenEvent) {
                        continue;
                    }

                    if (screenEvent.startTime == screenEvent.endTime) {
                        screenEvent.endTime = timestamp;
                        screenEvent.durationText = String.valueOf(screenEvent.endTime - screenEvent.beginTime);
                    }
                }
            }
        }

        // allEvents is a new list, so clearing the per-view lists afterwards doesn't empty the
        // batch already posted to CrawlerHub.
        ArrayList<ViewEvent> allEvents = new ArrayList<>();
        for (Map.Entry<WeakReference<View>, ArrayList<ViewEvent>> entry : viewRecords.entrySet()) {
            if (null == entry) {
                continue;
            }

            ArrayList<ViewEvent> tempEvents = entry.getValue();
            if (null == tempEvents || tempEvents.size() == 0) {
                continue;
            }

            allEvents.addAll(tempEvents);
        }

        Collections.sort(allEvents, new ViewEventComparator(this));

        CrawlerHub crawlerHub = CrawlerHub.instance;
        crawlerHub.handler.post(new ReportEventsTask(crawlerHub, appContext, allEvents));

        for (Map.Entry<WeakReference<View>, ArrayList<ViewEvent>> entry : viewRecords.entrySet()) {
            ArrayList<ViewEvent> tempEvents = entry.getValue();
            if (null != tempEvents) {
                tempEvents.clear();
            }
        }
        viewRecords.clear();

        HashMap<WeakReference<View>, HashMap<String, ArrayList<ScreenEvent>>> tempEntryMap = entryMap;
        ArrayList<ScreenEvent> allScreenEvents = new ArrayList<>();

        // For each child key, the sorted events are merged into the first kept one. Events shorter
        // than CrawlerConfig.minTime are dropped; an unparsable duration keeps its event. Example:
        // kept events beginning at 1000, 1500 and 4000 with durations 300, 800 and 200 give
        // durationText "300|800|200", offsetText "0|500|3000" and the sum of their counts.
        for (Map.Entry<WeakReference<View>, HashMap<String, ArrayList<ScreenEvent>>> entries : tempEntryMap.entrySet()) {
            HashMap<String, ArrayList<ScreenEvent>> map = entries.getValue();

            ArrayList<ScreenEvent> oldScreenEvents = new ArrayList<>();

            for (Map.Entry<String, ArrayList<ScreenEvent>> entry : map.entrySet()) {
                ArrayList<ScreenEvent> sameEvents = entry.getValue();
                ScreenEvent pickEvent = null;

                if (null != sameEvents && sameEvents.size() != 0) {

                    Collections.sort(sameEvents, new ScreenEventComparator(this));
                    StringBuilder durationBuilder = new StringBuilder();
                    StringBuilder offsetBuilder = new StringBuilder();
                    long minBegin = 0L;
                    int total = 0;
                    for (ScreenEvent scrEvent : sameEvents) {
                        long offset = 0L;
                        long tempTime = scrEvent.beginTime;
                        String durationText = scrEvent.durationText;
                        long duration = 0L;
                        try {
                            duration = Long.parseLong(durationText);
                            if (duration < CrawlerConfig.instance.minTime) {
                                continue;
                            }
                        } catch (Exception ex) {
                            // do nothing;
                        }

                        // minBegin uses 0 to mean "not yet set". The first kept event becomes the
                        // carrier, and offsets are measured from its beginTime.
                        if (minBegin == 0) {
                            pickEvent = scrEvent;
                            minBegin = tempTime;
                        }

                        offset = tempTime - minBegin;
                        if (offset < 0L) {
                            // 取临时变量过程中，取到负值，不做处理，直接设置为0（弃坑）
                            offset = 0L;
                        }
                        if (TextUtils.isEmpty(durationBuilder.toString())) {
                            durationBuilder.append(durationText);
                        } else {
                            String tempStr = "|" + durationText;
                            durationBuilder.append(tempStr);
                        }

                        if (TextUtils.isEmpty(offsetBuilder.toString())) {
                            offsetBuilder.append("" + offset);
                        } else {
                            String tempStr = "|" + offset;
                            offsetBuilder.append(tempStr);
                        }

                        total += scrEvent.count;
                    }

                    if (null != pickEvent) {
                        pickEvent.durationText = durationBuilder.toString();
                        pickEvent.offsetText = offsetBuilder.toString();
                        pickEvent.count = total;
                    }
                }

                if (null != pickEvent) {
                    oldScreenEvents.add(pickEvent);
                }
            }

            allScreenEvents.addAll(oldScreenEvents);
        }
        // Only the merged carrier events are sorted and posted; the inner lists are cleared
        // afterwards.
        Collections.sort(allScreenEvents, new ScreenComparator(this));
        crawlerHub = CrawlerHub.instance;
        crawlerHub.handler.post(new ReportScreensTask(crawlerHub, appContext, allScreenEvents));

        for (Map.Entry<WeakReference<View>, HashMap<String, ArrayList<ScreenEvent>>> entries : entryMap.entrySet()) {
            if (null == entries) {
                continue;
            }

            HashMap<String, ArrayList<ScreenEvent>> screenFieldMap = entries.getValue();
            if (null == screenFieldMap) {
                continue;
            }

            for (Map.Entry<String, ArrayList<ScreenEvent>> screenEntry : screenFieldMap.entrySet()) {
                ArrayList<ScreenEvent> sameEvents = screenEntry.getValue();
                sameEvents.clear();
            }

            screenFieldMap.clear();
        }

        entryMap.clear();

        // Listener removal goes through runOnUiThread, and removeScrollListeners also empties
        // trackedViews.
        if (null != activity) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    List<WeakReference<View>> removeViews = trackedViews;
                    if (null == scrollListener) {
                        scrollListener = new ScrollListener(FeedViewCrawler.this);
                    }

                    removeScrollListeners(removeViews, scrollListener);
                }
            };

            activity.runOnUiThread(runnable);
        }
    }

    /**
     * 刷新页面
     *
     * @param: crawler
     * @param: activity
     * @param: timestamp
     */
    public static void snapshotViewsOn(FeedViewCrawler crawler, Activity activity, long timestamp) {
        crawler.snapshotViews(activity, timestamp);
    }

    /**
     * Runs for each debounced snapshot. It first closes open ScreenEvents at this timestamp, then
     * records every sufficiently visible direct child of each tracked container through stats.
     * Example of the order's effect: a child seen at 1000, 2000 and 3000 keeps one event whose
     * duration grows to 2000. If it is hidden at 3000 and seen again at 4000, a new event begins
     * at 4000.
     */
    public final void snapshotViews(Activity activity, long timestamp) {
        HashMap<WeakReference<View>, HashMap<String, ArrayList<ScreenEvent>>> screenMap = entryMap;

        if (null != screenMap && screenMap.size() != 0) {
            for (Map.Entry<WeakReference<View>, HashMap<String, ArrayList<ScreenEvent>>> entries : screenMap.entrySet()) {
                if (null == entries) {
                    continue;
                }

                HashMap<String, ArrayList<ScreenEvent>> screenFieldMap = entries.getValue();
                if (null == screenFieldMap) {
                    continue;
                }

                for (Map.Entry<String, ArrayList<ScreenEvent>> screenEntry : screenFieldMap.entrySet()) {
                    if (null == screenEntry) {
                        continue;
                    }

                    ArrayList<ScreenEvent> sameEvents = screenEntry.getValue();
                    if (null == sameEvents || sameEvents.size() == 0) {
                        continue;
                    }

                    for (ScreenEvent screenEvent : sameEvents) {
                        if (null == screenEvent) {
                            continue;
                        }

                        if (screenEvent.startTime == screenEvent.endTime) {
                            screenEvent.endTime = timestamp;
                            screenEvent.durationText = String.valueOf(screenEvent.endTime - screenEvent.beginTime);
                        }
                    }
                }
            }
        }

        // Index access with a catch tolerates the synchronized list shrinking on the UI thread
        // during the loop.
        if (null != trackedViews && trackedViews.size() > 0) {
            for (int index = 0; index < trackedViews.size(); index++) {
                WeakReference<View> viewRef = null;
                try {
                    viewRef = trackedViews.get(index);
                } catch (Exception ex) {
                    // do nothing
                }

                if (null == viewRef) {
                    continue;
                }

                View pageDataView = viewRef.get();
                if (null == pageDataView) {
                    continue;
                }

                // Containers that are not eligible, or are excluded by trackMode, are skipped
                // along with all their children.
                if (false == CommonUtils.isEligible(pageDataView) || shouldSkipView(pageDataView)) {
                    continue;
                }

                if (pageDataView instanceof ViewGroup) {
                    ViewGroup pageDataGroup = (ViewGroup) pageDataView;

                    for (int childIndex = 0; childIndex < pageDataGroup.getChildCount(); childIndex++) {
                        View allDataView = pageDataGroup.getChildAt(childIndex);

                        if (null == allDataView) {
                            continue;
                        }
                        if (!CommonUtils.isEligible(allDataView)) {
                            continue;
                        }

                        // The configured percent is clamped to 0..100 and made a fraction; e.g. 50
                        // gives 0.5, and 150 gives 1.0.
                        float temp = CrawlerConfig.instance.percent;
                        if (temp < 0) {
                            temp = 0f;
                        } else if (temp > 100f) {
                            temp = 100f;
                        }
                        float threshold = temp / 100f;

                        if (!CommonUtils.isVisibleEnough(allDataView, threshold)) {
                            continue;
                        }

                        Map<String, String> pageDate = CommonUtils.getTextFields(allDataView);
                        String curPageTitle = "";
                        String curFields = "";
                        if (null != pageDate && pageDate.size() > 0) {
                            if (!TextUtils.isEmpty(pageDate.get("title"))) {
                                curPageTitle = pageDate.get("title");
                            }
                            if (!TextUtils.isEmpty(pageDate.get("content"))) {
                                curFields = pageDate.get("content");
                            }
                        }

                        String pageViewId = CommonUtils.getViewId(allDataView);
                        String pageActivityName = CommonUtils.getActivityName(activity);
                        boolean pageFlag = CommonUtils.isMarked(pageDataView);
                        String pageParentName = CommonUtils.getActivityName(activity);
                        String allViewPath = CommonUtils.getViewPath(pageDataView, pageParentName);
                        JSONArray pageViewChain = CommonUtils.getViewChain(activity, allDataView);

                        String parentName = CommonUtils.getViewPath(pageDataView);
                        String allKey = CommonUtils.getViewKey(allDataView, parentName);
                        // New events start open, with begin, start and end all equal to the
                        // snapshot time and duration "0".
                        long beginTime = timestamp;
                        long endTime = timestamp;
                        long startTime = timestamp;
                        String durationText = String.valueOf(endTime - beginTime);
                        int version = 1;
                        JSONArray jsonArray = new JSONArray();

                        ScreenEvent screenEvent = new ScreenEvent(pageViewId,
                                pageActivityName,
                                pageViewChain,
                                curPageTitle,
                                curFields,
                                allKey,
                                allViewPath,
                                pageFlag,
                                version,
                                beginTime,
                                startTime,
                                endTime,
                                durationText,
                                "",
                                jsonArray);

                        CrawlerHub crawlerHub = CrawlerHub.instance;
                        crawlerHub.prepare();
                        stats(screenEvent, pageDataView);
                    }
                }
            }
        }
    }

    /**
     * 页面统计
     *
     * @param: event
     * @param: parentView
     */
    private void stats(ScreenEvent event, View parentView) {
        // Adds the event to its parent's bucket in entryMap, or extends a matching event. Events
        // with an empty title or view path are dropped.
        final HashMap<WeakReference<View>, HashMap<String, ArrayList<ScreenEvent>>> innerEntryMap = entryMap;
        final long beginTime = event.startTime;
        final long endTime = event.endTime;
        final String title = event.title;
        final String viewPath = event.viewPath;

        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(viewPath)) {
            return;
        }

        LinkedHashMap<WeakReference<View>, HashMap<String, ArrayList<ScreenEvent>>> checkMap = null;
        // Buckets are found by comparing referents, because a fresh WeakReference to the same view
        // would not be equal to the stored key.
        for (Map.Entry<WeakReference<View>, HashMap<String, ArrayList<ScreenEvent>>> entries : innerEntryMap.entrySet()) {
            if (null == entries) {
                continue;
            }

            WeakReference<View> innerViewRef = entries.getKey();
            if (null == innerViewRef) {
                continue;
            }

            View innerView = innerViewRef.get();
            if (null == innerView) {
                continue;
            }

            if (innerView == parentView) {
                if (null == checkMap) {
                    checkMap = new LinkedHashMap<>();
                }

                checkMap.put(innerViewRef, entries.getValue());
                break;
            }
        }

        HashMap<String, ArrayList<ScreenEvent>> newScrMap = null;
        ScreenEvent matchEvents = null;
        WeakReference<View> newViewRef = null;
        if (null != checkMap && checkMap.size() > 0) {
            for (Map.Entry<WeakReference<View>, HashMap<String, ArrayList<ScreenEvent>>> entries : checkMap.entrySet()) {
                newViewRef = entries.getKey();
                newScrMap = entries.getValue();
                break;
            }
        }

        if (null != newScrMap) {
            for (Map.Entry<String, ArrayList<ScreenEvent>> entry : newScrMap.entrySet()) {
                ArrayList<ScreenEvent> sameEvents = entry.getValue();
                if (null == sameEvents || sameEvents.size() == 0) {
                    continue;
                }

                for (ScreenEvent scrEvent : sameEvents) {
                    long oldStartTime = scrEvent.startTime;
                    long oldEndTime = scrEvent.endTime;

                    if (!(isSameEntry(scrEvent, event))) {
                        continue;
                    }

                    // A match is a same-field event that is still open, or that snapshotViews
                    // closed at this same timestamp. Extending it reopens it and keeps its
                    // original beginTime.
                    if ((oldStartTime >= oldEndTime) || (oldEndTime == endTime)) {
                        matchEvents = scrEvent;
                        break;
                    }
                }
            }
        }

        if (null == matchEvents) {
            // The bucket key combines every field that isSameEntry compares. An empty key drops
            // the event.
            String key = ScreenEvent.buildKey(event.viewId, event.activityName,
                    event.path, event.title, event.content, event.viewPath, event.flag);
            if (TextUtils.isEmpty(key)) {
                return;
            }

            // A parent without a bucket gets a new map, keyed by a weak reference to that parent.
            if (null == newScrMap) {
                newScrMap = new HashMap<>();
                ArrayList<ScreenEvent> screenEvents = new ArrayList<>();
                screenEvents.add(event);

                newScrMap.put(key, screenEvents);

                if (null == newViewRef) {
                    newViewRef = new WeakReference<>(parentView);
                }

                innerEntryMap.put(newViewRef, newScrMap);
            } else {
                ArrayList<ScreenEvent> sameEvents = newScrMap.get(key);
                if (null == sameEvents) {
                    sameEvents = new ArrayList<>();
                    sameEvents.add(event);

                    newScrMap.put(key, sameEvents);
                } else {
                    sameEvents.add(event);
                }
            }
        } else {
            // beginTime is kept, so the duration runs from first sight to this snapshot.
            matchEvents.endTime = endTime;
            matchEvents.startTime = beginTime;
            matchEvents.durationText = String.valueOf(matchEvents.endTime - matchEvents.beginTime);
        }
    }

    /**
     * 分析是否为同一记录
     *
     * @param: itemEvent1
     * @param: itemEvent2
     *
     * @return:
     */
    public final boolean isSameEntry(ScreenEvent itemEvent1, ScreenEvent itemEvent2) {
        // Compares the seven fields one by one and stops at the first difference. The result
        // doesn't depend on argument order.
        String itemViewId1 = itemEvent2.viewId;
        String itemActivityName1 = itemEvent2.activityName;
        JSONArray itemPath1 = itemEvent2.path;
        String itemTitle1 = itemEvent2.title;
        String itemContent1 = itemEvent2.content;
        String itemViewPath1 = itemEvent2.viewPath;
        boolean itemFlag1 = itemEvent2.flag;

        String itemViewId2 = itemEvent1.viewId;
        String itemActivityName2 = itemEvent1.activityName;
        JSONArray itemPath2 = itemEvent1.path;
        String itemTitle2 = itemEvent1.title;
        String itemContent2 = itemEvent1.content;
        String itemViewPath2 = itemEvent1.viewPath;
        boolean itemFlag2 = itemEvent1.flag;

        if (!isSameText(itemViewId1, itemViewId2)) {
            return false;
        }

        if (!isSameText(itemActivityName1, itemActivityName2)) {
            return false;
        }

        if (!isSameJson(itemPath1, itemPath2)) {
            return false;
        }

        if (!isSameText(itemTitle1, itemTitle2)) {
            return false;
        }

        if (!isSameText(itemContent1, itemContent2)) {
            return false;
        }

        if (!isSameText(itemViewPath1, itemViewPath2)) {
            return false;
        }

        if (itemFlag1 != itemFlag2) {
            return false;
        }

        return true;
    }

    /**
     * 比较字符串是否相同
     *
     * @param: text1
     * @param: text2
     *
     * @return:
     */
    public final boolean isSameText(String text1, String text2) {
        // Equal when both are the same reference (both null included) or both non-empty with equal
        // text. So null never matches an empty string.
        if (text1 == text2) {
            return true;
        }

        if (!TextUtils.isEmpty(text1) && !TextUtils.isEmpty(text2) && text1.equals(text2)) {
            return true;
        }

        return false;
    }

    /**
     * 比较JSON是否相同
     *
     * @param: jsonArray1
     * @param: jsonArray2
     *
     * @return:
     */
    public final boolean isSameJson(JSONArray jsonArray1, JSONArray jsonArray2) {
        // Both null counts as equal and one null as different. Otherwise the serialized text is
        // compared, so element order matters.
        if (null == jsonArray1 && null == jsonArray2) {
            return true;
        } else if (null == jsonArray1 || null == jsonArray2) {
            return false;
        }

        String str1 = jsonArray1.toString();
        String str2 = jsonArray2.toString();

        return isSameText(str1, str2);
    }

    /**
     * 记录当前所有页面快照
     *
     * @param: reference
     * @param: timestamp
     */
    public final void snapshotActivityViews(WeakReference<Activity> reference, long timestamp) {
        // Same as snapshotViews, but skipped when the reference or its activity is gone.
        if (null == reference) {
            return;
        }

        Activity activity = reference.get();
        if (null == activity) {
            return;
        }

        snapshotViews(activity, timestamp);
    }

    /**
     * 为未结束的view事件统一赋值时间
     *
     * @param: event
     * @param: timestamp
     */
    public final void closeOpenRecords(HashMap<WeakReference<View>, ArrayList<ViewEvent>> event, long timestamp) {
        // Same closing step as the ViewEvent loop in flushViews. A null or empty map is left
        // unchanged.
        if (null == event || event.size() == 0) {
            return;
        }

        for (Map.Entry<WeakReference<View>, ArrayList<ViewEvent>> entry : event.entrySet()) {
            if (null == entry) {
                continue;
            }

            ArrayList<ViewEvent> views = entry.getValue();
            if (null == views || views.size() == 0) {
                continue;
            }

            for (ViewEvent viewEvent : views) {
                if (null == viewEvent) {
                    continue;
                }

                if (viewEvent.endTime == viewEvent.startTime) {
                    viewEvent.startTime = timestamp;
                }
            }
        }
    }


    /**
     * view是否生效
     *
     * @param: view
     *
     * @return:
     */
    public final boolean shouldSkipView(View view) {
        // TRACK_ALL never skips. TRACK_SINGLE keeps only views that CommonUtils.isUnique accepts.
        // Any other mode skips every view.
        if (trackMode == TrackMode.TRACK_ALL) {
            return false;
        }

        return !(trackMode == TrackMode.TRACK_SINGLE && CommonUtils.isUnique(view));
    }

    public boolean isTrackingNone() {
        return trackMode == TrackMode.TRACK_NONE;
    }

    /**
     * 移除view的滚动监听
     *
     * @param: removeViews
     * @param: scrollListener
     */
    public final void removeScrollListeners(List<WeakReference<View>> removeViews, ViewTreeObserver.OnScrollChangedListener scrollListener) {
        // The size is read once. Index errors from a list changed elsewhere are caught, and the
        // entry is skipped.
        if (null != removeViews && removeViews.size() > 0) {
            View view = null;
            for (int index = 0, total = removeViews.size(); index < total; index++) {
                WeakReference<View> viewRef = null;
                try {
                    viewRef = removeViews.get(index);
                } catch (Exception ex) {
                    // do nothing
                }

                if (null == viewRef) {
                    continue;
                }
                view = viewRef.get();

                if (null == view) {
                    continue;
                }

                ViewTreeObserver observer = view.getViewTreeObserver();

                // Removal is attempted only on a live observer.
                if (null != observer && observer.isAlive()) {
                    if (null != scrollListener) {
                        observer.removeOnScrollChangedListener(scrollListener);
                    }
                }
            }

            // The list is emptied even where removal was skipped, so the next session starts with
            // no tracked views.
            removeViews.clear();
        }
    }

    /**
     * 清理已失效的view引用
     *
     * @param: views
     */
    public final void pruneViews(List<WeakReference<View>> views) {
        // Drops null references, collected views and views whose observer is dead. removeAll
        // matches the exact reference objects, since WeakReference compares by reference.
        if (null != views && views.size() != 0) {
            ArrayList<WeakReference<View>> invalidViews = new ArrayList<>();
            for (int index = 0; index < views.size(); index++) {
                WeakReference<View> viewRef = null;
                try {
                    viewRef = views.get(index);
                } catch (Exception ex) {
                    // do nothing
                }

                if (null == viewRef) {
                    invalidViews.add(viewRef);
                    continue;
                }

                View view = viewRef.get();
                if (null == view) {
                    invalidViews.add(viewRef);
                    continue;
                }

                ViewTreeObserver observer = view.getViewTreeObserver();
                if (null == observer || !observer.isAlive()) {
                    invalidViews.add(viewRef);
                }
            }

            views.removeAll(invalidViews);
        }
    }

    /**
     * 监听滚动
     *
     * @param: view
     * @param: scrollListener
     * @param: views
     */
    public final void addScrollListener(View view, ViewTreeObserver.OnScrollChangedListener scrollListener, List<WeakReference<View>> views) {
        // Registers the listener once per view. The view goes into views only after the add
        // succeeds, so the list holds no view without a listener.
        if (null == view) {
            return;
        }

        if (containsView(views, view)) {
            return;
        }

        if (shouldSkipView(view)) {
            return;
        }

        ViewTreeObserver observer = view.getViewTreeObserver();

        if (null != observer) {
            if (!observer.isAlive()) {
                return;
            }

            if (null == scrollListener) {
                return;
            }

            if (null == views) {
                return;
            }

            try {
                observer.addOnScrollChangedListener(scrollListener);
            } catch (Exception ex) {
                // do nothing
                return;
            }

            views.add(new WeakReference<>(view));
        }
    }

    /**
     * 判断是否在集合中
     *
     * @param: views
     * @param: viewToAdd
     *
     * @return:
     */
    public final boolean containsView(List<WeakReference<View>> views, View viewToAdd) {
        // Compares by reference. A collected entry yields null and so never matches the non-null
        // view that addScrollListener passes.
        if (null != views && views.size() > 0) {
            View viewNow = null;
            for (int index = 0, total = views.size(); index < total; index++) {
                WeakReference<View> viewRef = null;
                try {
                    viewRef = views.get(index);
                } catch (Exception ex) {
                    // do nothing
                }

                if (null == viewRef) {
                    continue;
                }

                viewNow = viewRef.get();

                if (viewToAdd == viewNow) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 判断是否在短时间内重复的事件
     *
     * @param: activityName
     * @param: pageName
     * @param: activityTitle
     * @param: viewStartTime
     * @param: activityStartTime
     * @param: activity
     *
     * @return:
     */
    public final boolean isQuickRepeat(String activityName, String pageName, String activityTitle, long viewStartTime,
            long activityStartTime, Activity activity) {

        // True only when every name is non-empty, the new activity differs from the recorded page,
        // the recorded page equals activityTitle, and resume came within 5000 ms after the last
        // page update.
        if (TextUtils.isEmpty(activityName)) {
            return false;
        }

        if (TextUtils.isEmpty(pageName)) {
            return false;
        }

        if (TextUtils.isEmpty(activityTitle)) {
            return false;
        }

        if (activityName.equals(pageName)) {
            return false;
        }

        if (!pageName.equals(activityTitle)) {
            return false;
        }

        // Example: update at 10000 and resume at 12500 give 2500, which is true. Resume at 16000
        // gives 6000, and a zero or negative gap gives false.
        long start = activityStartTime - viewStartTime;
        boolean sure = (start > 0) && (start < 5000);

        return sure;
    }

    /**
     * 根据view容器，拿到容器里的view集合
     *
     * @param: activity
     * @param: view
     * @param: view2Size
     * @param: pageDataViews
     * @param: allDataViews
     */
    public final void collectViews(Activity activity, View view, HashMap<View, Integer> view2Size, ArrayList<View> pageDataViews,
            ArrayList<View> allDataViews) {
        // Depth-first pass over the tree. An excluded view prunes its whole subtree. Visible views
        // go to allDataViews, and those also eligible and not skipped go to pageDataViews.
        if (null == view) {
            return;
        }

        if (CommonUtils.isExcluded(activity, view)) {
            return;
        }

        boolean visible = CommonUtils.isDisplayed(view);
        if (visible && !shouldSkipView(view)) {
            if (CommonUtils.isEligible(view)) {
                pageDataViews.add(view);
            }
        }

        if (visible) {
            allDataViews.add(view);
        }

        // Areas are kept for visible views, and also for WebViews and ScrollViews that are not
        // displayed. A zero area, e.g. width 0, is never stored; 1080x1920 stores 2073600.
        if ((visible || (view instanceof WebView || view instanceof ScrollView)) != false) {
            int size = view.getWidth() * view.getHeight();
            if (0 != size) {
                view2Size.put(view, size);
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                collectViews(activity, child, view2Size, pageDataViews, allDataViews);
            }
        }
    }

    /**
     * 记录view事件
     *
     * @param: view
     * @param: activity
     * @param: timestamp
     */
    public final void recordViewEvent(View view, Activity activity, long timestamp) {
        // Creates an open ViewEvent (start equals end equals timestamp) and either refreshes a
        // matching event in the view's list or appends a new one.
        if (null == view) {
            return;
        }

        if (!CommonUtils.isEligible(view)) {
            return;
        }

        String tempActivityName = CommonUtils.getActivityName(activity);
        String label = CommonUtils.getViewPath(view, tempActivityName);
        boolean flag = CommonUtils.isMarked(view);
        ViewEvent event = new ViewEvent(label, timestamp, timestamp, timestamp, flag);

        HashMap<WeakReference<View>, ArrayList<ViewEvent>> newViewMap = viewRecords;

        String label1 = event.label;
        long startTime1 = event.startTime;
        long endTime1 = event.endTime;
        boolean flag1 = event.isFlagged();

        if (TextUtils.isEmpty(label1)) {
            return;
        }

        LinkedHashMap<WeakReference<View>, ArrayList<ViewEvent>> checkMap = null;
        // Like stats, it finds the bucket by comparing referents instead of by map key.
        for (Map.Entry<WeakReference<View>, ArrayList<ViewEvent>> entries : newViewMap.entrySet()) {
            if (null == entries) {
                continue;
            }

            WeakReference<View> innerViewRef = entries.getKey();
            if (null == innerViewRef) {
                continue;
            }

            View innerView = innerViewRef.get();
            if (null == innerView) {
                continue;
            }

            if (innerView == view) {
                ArrayList<ViewEvent> viewEvents = entries.getValue();
                checkMap = new LinkedHashMap<>(1);
                checkMap.put(innerViewRef, viewEvents);
                break;
            }
        }

        ArrayList<ViewEvent> newViewEvents = null;
        ViewEvent matchEvents = null;
        WeakReference<View> newViewRef = null;
        if (null != checkMap && checkMap.size() > 0) {
            for (Map.Entry<WeakReference<View>, ArrayList<ViewEvent>> entries : checkMap.entrySet()) {
                newViewRef = entries.getKey();
                newViewEvents = entries.getValue();
                break;
            }
        }

        if (null != newViewEvents) {
            for (ViewEvent viewEvent : newViewEvents) {
                String curViewTitle = viewEvent.label;
                long innerStart = viewEvent.startTime;
                long innerEnd = viewEvent.endTime;
                boolean innerFlag = viewEvent.isFlagged();

                // A match needs the same label and flag. A closed event (end before start, as
                // flushViews leaves it) matches only when its start equals the new timestamp.
                if (!(label1.equals(curViewTitle)) || !(flag1 == innerFlag)) {
                    continue;
                }

                if ((innerEnd < innerStart) && (innerStart != startTime1)) {
                    continue;
                }

                matchEvents = viewEvent;
                break;
            }
        }

        if (null == matchEvents) {
            if (null == newViewEvents) {
                newViewEvents = new ArrayList<>();
            }

            ViewEvent newEvent = event;
            newViewEvents.add(newEvent);

            if (null == newViewRef) {
                newViewRef = new WeakReference<>(view);
            }

            newViewMap.put(newViewRef, newViewEvents);
        } else {
            matchEvents.startTime = startTime1;
            matchEvents.endTime = endTime1;
        }
    }

    /**
     * 计算view内容的宽高
     *
     * @param: activity
     * @param: bestView
     *
     * @return:
     */
    public ArrayList<Integer> measureView(Activity activity, View bestView) {
        // Returns [width, height] in raw view units; flushViews converts them. Both are clamped to
        // zero or more, and a zero dimension falls back to the view's own size.
        ArrayList<Integer> resultList = new ArrayList<>();

        if (null == bestView || null == activity) {
            resultList.add(0);
            resultList.add(0);

            return resultList;
        }

        int width = bestView.getWidth();
        int height = bestView.getHeight();

        if (bestView instanceof WebView) {
            // Posts WebSizeLoader to the UI thread and waits on lock until notified or 5000 ms
            // pass. The height is then webScale times webHeight, and width falls back to the view
            // width.
            synchronized (lock) {
                final WebView webBtn = (WebView) bestView;
                activity.runOnUiThread(new WebSizeLoader(this, webBtn));
                try {
                    lock.wait(5000);
                } catch (Exception ex) {
                    // do nothing
                }

                float curWidth = webScale * webHeight;
                width = 0;
                height = (int) curWidth;
            }
        } else if (bestView instanceof ScrollView) {
            ScrollView scroll = (ScrollView) bestView;
            if (scroll.getChildCount() > 0) {
                width = scroll.getChildAt(0).getWidth();
                height = scroll.getChildAt(0).getHeight();
            }
        } else if (bestView instanceof ListView) {
            ListView listView = (ListView) bestView;
            height = listView.getHeight();
            if (listView.getChildCount() > 0) {
                // Estimated as first child height times adapter item count, e.g. 120 x 50 = 6000.
                // A result smaller than the list's height uses the list's height.
                int deltaHeight = listView.getChildAt(0).getHeight();
                ListAdapter adapter = listView.getAdapter();
                int count = 1;
                if (null != adapter) {
                    count = adapter.getCount();
                }
                height = deltaHeight * count;
                if (height < listView.getHeight()) {
                    height = bestView.getHeight();
                }
                width = 0;
            }
        } else if (bestView instanceof GridView) {
            GridView grid = (GridView) bestView;
            int realHeight = grid.getHeight();
            if (grid.getChildCount() > 0) {
                int deltaHeight = grid.getChildAt(0).getHeight();
                int count = 1;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ListAdapter adapter = grid.getAdapter();
                    int column = grid.getNumColumns();
                    if (null != adapter && column != 0) {
                        // Rows are the ceiling of items over columns, e.g. 23 items in 4 columns
                        // give 6 rows; 6 x 300 = 1800.
                        count = (int) Math.ceil((double) adapter.getCount() / column);
                    }
                }

                height = deltaHeight * count;
                if (height < realHeight) {
                    height = bestView.getHeight();
                }
            }
            width = 0;

        } else if (CommonUtils.isRecyclerView(bestView)) {
            try {
                RecyclerView rv = (RecyclerView) bestView;
                // Uses the scroll ranges as content size. On an exception the view's own size is
                // kept.
                width = rv.computeHorizontalScrollRange();
                height = rv.computeVerticalScrollRange();
            } catch (Exception ex) {
                //do nothing

            }
        }

        width = (0 == width) ? bestView.getWidth() : width;
        height = (0 == height) ? bestView.getHeight() : height;

        height = height > 0 ? height : 0;
        width = width > 0 ? width : 0;

        resultList.add(width);
        resultList.add(height);

        return resultList;
    }

    /**
     * 判断是否在长时间
     *
     * @param: activityStartTime
     * @param: timestamp
     *
     * @return:
     */
    public final boolean isLongEnough(long activityStartTime, long timestamp) {
        // True only when more than 50 ms have passed. Example: resume at 1000 and capture at 1040
        // give false; at 1100 they give true.
        if ((timestamp - activityStartTime) > 0 && (timestamp - activityStartTime) > 50) {
            return true;
        }
        return false;
    }
}
