/*
 * Reads a WebPath list and a destination parent id from the start intent and picks one of two
 * paths. If the list holds a folder, the first folder found is copied by dumping its subtree
 * through NativeApi.dumpdir and running one FolderCopyTask per node on a thread pool, each node
 * only after its parent's copy returns the new folder id. Otherwise every entry goes to
 * NativeApi.copyto as one JSON batch on a new thread, answered by ServiceCopyCallback. Listener
 * callbacks are posted to the main thread, and finishService clears the running flag, drops the
 * foreground notification and stops the service.
 */
package com.dalvetec.mobileapp.services;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import com.dalvetec.mobileapp.ErrCode;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.NetworkTasks.FolderCopyTask;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.Singleton.OfflineManager.FolderOfflineManagerFactory;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.activities.MainActivity;
import com.dalvetec.mobileapp.callbacks.NativeSimpleCallback;
import com.dalvetec.mobileapp.models.WebPath;

import io.sentry.android.core.SentryLogcatAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CopyForegroundService runs copy operations as a foreground service.
 *
 * Supports both file copies and recursive folder copies. Progress, completion
 * and errors are reported through a static listener, and {@link #isRunning()}
 * tells whether a copy is in progress.
 */
public class CopyForegroundService extends Service implements FolderCopyTask.FolderCopyCompleteListener {
    private static final String TAG = "CopyForegroundService";
    private static final String CHANNEL_ID = "CopyServiceChannel";
    private static final int NOTIFICATION_ID = 4001;

    // Extras for intent
    public static final String EXTRA_WEBPATH_LIST = "webpathlist";
    public static final String EXTRA_PID = "pid";

    /**
     * Sizes the copy thread pool built in onCreate.
     */
    private static final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    /**
     * Idle time after which threads above the core size end.
     */
    private static final int KEEP_ALIVE_TIME = 3;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    /**
     * Set when startForeground is refused; onStartCommand then reports an error and stops instead
     * of copying.
     */
    private boolean mStartForegroundFailed = false;
    private final BlockingQueue<Runnable> mTaskQueue = new LinkedBlockingQueue<>();
    private ExecutorService mExecutorService;
    private Context mContext;

    // Folder copy tracking
    private Map<Long, Node> folderCopyTree = new HashMap<>();
    /**
     * Created only once the root node is found, and read by folderCopyCompleted; folderCopyTree is
     * published at the same point.
     */
    private AtomicInteger mCompleted;
    private AtomicInteger mTotal;
    private long mDestPid;
    /**
     * Volatile because it is written by a failing copy callback or onDestroy and read when
     * deciding whether to start child copies.
     */
    private volatile boolean isCancelled = false;

    private Notification.Builder mBuilder;
    private NotificationManager mNotificationManager;
    private Handler mMainHandler;

    /**
     * One folder from the dumped tree, keyed by its sync id, with links built from sync_pid; its
     * children are copied once its own copy succeeds.
     */
    private static class Node {
        final ArrayList<Node> child = new ArrayList<>();
        Node parentNode;
        final long syncID;
        final long syncPID;

        Node(long id, long pid) {
            syncID = id;
            syncPID = pid;
        }

        void addChild(Node n) {
            child.add(n);
        }

        void setParentNode(Node p) {
            parentNode = p;
        }
    }

    // --- Static service state tracking ---

    private static volatile boolean sIsRunning = false;

    /**
     * Whether a copy operation is currently running in this service.
     */
    public static boolean isRunning() {
        return sIsRunning;
    }

    // --- Completion listener ---

    public interface CopyServiceListener {
        void onCopyProgress(int percentage);
        void onCopyCompleted(boolean shouldCallLaunch, int numItemsCopied);
        void onCopyError(String errorMessage);
    }

    private static volatile WeakReference<CopyServiceListener> sListenerRef;

    /**
     * Set a listener to receive progress, completion and error callbacks.
     * The listener is held through a WeakReference.
     */
    public static void setListener(CopyServiceListener listener) {
        sListenerRef = new WeakReference<>(listener);
    }

    /**
     * Remove the listener.
     */
    public static void removeListener() {
        sListenerRef = null;
    }

    private static CopyServiceListener getListener() {
        // The volatile field is read once into a local, so a concurrent removeListener cannot null
        // it between the check and get; a collected listener yields null and the callback is
        // skipped.
        WeakReference<CopyServiceListener> ref = sListenerRef;
        return ref != null ? ref.get() : null;
    }

    // --- Service lifecycle ---

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any copy starts and cleared by finishService and onDestroy.
        sIsRunning = true;
        mContext = getApplicationContext();
        // Callbacks come from copy threads and the pool, so listener calls are posted here to
        // reach the main thread.
        mMainHandler = new Handler(Looper.getMainLooper());
        // Core size equals the processor count; since the queue is an unbounded
        // LinkedBlockingQueue, ThreadPoolExecutor adds threads beyond the core only when the queue
        // is full, so at most NUMBER_OF_CORES folder copies run at once, e.g. 8 on an 8-core
        // device.
        mExecutorService = new ThreadPoolExecutor(
                NUMBER_OF_CORES, 2 * NUMBER_OF_CORES, KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT, mTaskQueue);
        // Called from onCreate so the service enters the foreground before the first
        // onStartCommand.
        startCopyForeground();
    }

    private void startCopyForeground() {
        // Below API 26 none of this runs: the service is not put in the foreground and mBuilder
        // and mNotificationManager stay null, which updateNotification checks for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "Sync Copy Service", NotificationManager.IMPORTANCE_LOW);
            // No sound, so repeated progress updates stay quiet.
            channel.setSound(null, null);
            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(channel);

            mBuilder = new Notification.Builder(mContext, CHANNEL_ID)
                    .setSmallIcon(R.drawable.notification)
                    .setContentTitle(mContext.getString(R.string.progress_copying))
                    .setStyle(new Notification.BigTextStyle())
                    .setContentText("")
                    .setOngoing(true);

            // Tapping notification reopens MainActivity
            Intent activityIntent = new Intent(mContext, MainActivity.class);
            activityIntent.putExtra("from_notification", true);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            // From API 31 a PendingIntent must declare its mutability, hence FLAG_IMMUTABLE there.
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
                    activityIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.FLAG_IMMUTABLE
                            : PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(pendingIntent);

            // From API 34 the data sync type must be given. From API 31 a denied start is recorded
            // so the next onStartCommand reports an error and stops instead of copying.
            if (Build.VERSION.SDK_INT >= 34) { // UPSIDE_DOWN_CAKE
                try {
                    startForeground(NOTIFICATION_ID, mBuilder.build(),
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                } catch (ForegroundServiceStartNotAllowedException e) {
                    SyncApplication.log(TAG, "Copy FGS start denied", e);
                    mStartForegroundFailed = true;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    startForeground(NOTIFICATION_ID, mBuilder.build());
                } catch (ForegroundServiceStartNotAllowedException e) {
                    SyncApplication.log(TAG, "Copy FGS start denied", e);
                    mStartForegroundFailed = true;
                }
            } else {
                startForeground(NOTIFICATION_ID, mBuilder.build());
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Checked before the intent, so a refused start reports to the listener and stops even
        // when the intent is valid.
        if (mStartForegroundFailed) {
            notifyError(getString(R.string.error_unhandled));
            finishService();
            return START_NOT_STICKY;
        }
        if (intent == null) {
            SyncApplication.log(TAG, "Null intent passed to CopyForegroundService");
            stopSelf();
            return START_NOT_STICKY;
        }

        ArrayList<WebPath> filesToCopy = intent.getParcelableArrayListExtra(EXTRA_WEBPATH_LIST);
        // A missing pid yields 0, which the next check treats as invalid.
        long destPid = intent.getLongExtra(EXTRA_PID, 0);

        if (filesToCopy == null || filesToCopy.isEmpty() || destPid == 0) {
            SyncApplication.log(TAG, "Missing webpathlist or pid in CopyForegroundService");
            stopSelf();
            return START_NOT_STICKY;
        }

        startCopyOperation(filesToCopy, destPid);
        // START_NOT_STICKY keeps the system from restarting the service with a null intent after
        // it is killed.
        return START_NOT_STICKY;
    }

    private void startCopyOperation(ArrayList<WebPath> filesToCopy, long destPid) {
        // Check if this is a folder copy or file copy
        WebPath folderToCopy = null;
        // The first entry that is not a file decides the folder path.
        for (int i = 0; i < filesToCopy.size(); i++) {
            if (!filesToCopy.get(i).isFile()) {
                folderToCopy = filesToCopy.get(i);
                break;
            }
        }

        if (folderToCopy != null) {
            // Folder copy - use dumpdir tree
            folderCopyCreateTree(folderToCopy, destPid);
            return;
        }

        // File copy - use batch native call
        JSONArray jsonArray = new JSONArray();
        // Builds entries such as {"syncid":12,"label":"a.txt"}, one per WebPath.
        for (int i = 0; i < filesToCopy.size(); i++) {
            try {
                WebPath webPath = filesToCopy.get(i);
                jsonArray.put(new JSONObject()
                        .put("syncid", webPath.getSyncId())
                        .put("label", webPath.getName()));
            } catch (JSONException e) {
                SentryLogcatAdapter.e(TAG, "JSONException building copy list", e);
                notifyError(getString(R.string.error_unhandled));
                finishService();
                return;
            }
        }

        final int itemCount = filesToCopy.size();
        // copyto runs off the main thread; its result arrives through ServiceCopyCallback, and a
        // JSONException here still reports an error and stops the service.
        Thread copyThread = new Thread(() -> {
            try {
                NativeApi.copyto(jsonArray, destPid,
                        new ServiceCopyCallback(mContext, itemCount, destPid));
            } catch (JSONException e) {
                SyncApplication.log(TAG, "JSONException in copyto", e);
                notifyError(getString(R.string.error_unhandled));
                finishService();
            }
        });
        copyThread.start();
    }

    // --- Folder copy (delegated to FolderCopyTask) ---

    private void folderCopyCreateTree(WebPath source, long destPid) {
        // Kept for the offline check in folderCopyCompleted once every node is copied.
        mDestPid = destPid;
        Thread thread = new Thread(() -> folderCopyCreateTreeImpl(source, destPid));
        thread.start();
    }

    private void folderCopyCreateTreeImpl(WebPath source, long destPid) {
        // Built locally and published to folderCopyTree only when the root is found, so callbacks
        // never see a half-linked map.
        Map<Long, Node> tree = new HashMap<>();
        long rootSyncID = 0;
        try {
            JSONObject folderTree = NativeApi.dumpdir(source.getSyncId(), "1");
            Log.d(TAG, folderTree.toString());

            // Expects out.sync_ids to map keys to objects holding sync_id and sync_pid.
            JSONObject folderjson = folderTree.getJSONObject("out");
            JSONObject folderMap = folderjson.getJSONObject("sync_ids");
            Iterator<String> keys = folderMap.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject folder = folderMap.getJSONObject(key);
                long folderPID = folder.getLong("sync_pid");
                long folderID = folder.getLong("sync_id");
                Node file = new Node(folderID, folderPID);
                tree.put(folderID, file);
            }

            // A node whose sync_pid is in the map is linked under that parent; one whose parent is
            // outside the map is the root. With 10 (pid 5), 11 (pid 10) and 12 (pid 10), node 10
            // is the root with children 11 and 12, and mTotal is 3.
            for (Node f : tree.values()) {
                if (tree.containsKey(f.syncPID)) {
                    Node parent = tree.get(f.syncPID);
                    f.setParentNode(parent);
                    parent.addChild(f);
                } else {
                    rootSyncID = f.syncID;
                    folderCopyTree = tree;
                    Log.d(TAG, "Node has no parent, Root.");
                    mCompleted = new AtomicInteger(0);
                    mTotal = new AtomicInteger(tree.values().size());
                }
            }

            // The total counts every node, root included, so a tree of 601 folders is rejected.
            if (mTotal.get() > 600) {
                notifyError(getString(R.string.feedback_folder_copy_too_large));
                finishService();
                return;
            }

            updateNotification(0);
            // The first task copies the root into destPid; its completion starts the children.
            new FolderCopyTask()
                    .setOnCompleteListener(this)
                    .executeOnExecutor(mExecutorService,
                            Long.toString(rootSyncID),
                            Long.toString(destPid));

        } catch (JSONException e) {
            SentryLogcatAdapter.e(TAG, "JSONException in folderCopyCreateTree", e);
            notifyError(getString(R.string.error_unhandled));
            finishService();
        }
    }

    @Override
    public void folderCopyCompleted(int resultCode, long newSyncID, long sourceSyncID) {
        // A result code of 0 is a failure; isCancelled stops other finishing tasks from starting
        // more children.
        if (resultCode == 0) {
            Log.d(TAG, "failed to copy folder");
            isCancelled = true;
            notifyError(getString(R.string.error_unhandled));
            finishService();
            return;
        }

        mCompleted.incrementAndGet();
        // Integer percentage of finished nodes, e.g. 3 of 8 gives 37.5, truncated to 37.
        int progress = (int) (((float) mCompleted.get() / (float) mTotal.get()) * 100);
        Log.d(TAG, "single copy succeeded completed:" + mCompleted + " total:" + mTotal);

        updateNotification(progress);
        notifyProgress(progress);

        // Equal counts mean the last node finished, which ends the folder path.
        if (mTotal.get() == mCompleted.get()) {
            Log.d(TAG, "all folder copy succeeded");
            FolderOfflineManagerFactory factory = FolderOfflineManagerFactory.getInstance();
            // If the destination's parent is offline, the destination is refreshed in the file
            // provider and its path info goes to setFolderOffline when its sync id is positive; a
            // JSONException is only logged and completion is still reported.
            if (factory.isParentFolderOffline(mDestPid)) {
                try {
                    NativeApi.fileproviderRefreshPath(mDestPid);
                    JSONObject pathInfo = NativeApi.fileprovidergetpathinfo(mDestPid);
                    WebPath folder = new WebPath(pathInfo);
                    if (folder.getSyncId() > 0) {
                        factory.setFolderOffline(folder, false, false);
                    }
                } catch (JSONException e) {
                    SyncApplication.logwrite(TAG, e.toString());
                }
            }
            // The folder path reports shouldCallLaunch true with a count of 0, while the file path
            // reports false with the item count.
            notifyCompleted(true, 0);
            finishService();
        } else {
            // Continue copying children into the newly created folder
            if (folderCopyTree != null && folderCopyTree.containsKey(sourceSyncID) && !isCancelled) {
                // Each child is copied into newSyncID, the folder just created, so the tree is
                // rebuilt top-down one level per completion.
                Node parent = folderCopyTree.get(sourceSyncID);
                for (Node child : parent.child) {
                    new FolderCopyTask()
                            .setOnCompleteListener(this)
                            .executeOnExecutor(mExecutorService,
                                    Long.toString(child.syncID),
                                    Long.toString(newSyncID));
                }
            }
        }
    }

    // --- Notification ---

    private void updateNotification(int percentage) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && mBuilder != null && mNotificationManager != null) {
            // Progress 0 keeps the localized title, and a positive value shows it, e.g. Copying
            // 37%.
            String title = percentage > 0
                    ? "Copying " + percentage + "%"
                    : mContext.getString(R.string.progress_copying);
            mBuilder.setContentTitle(title);
            mBuilder.setOngoing(true);
            mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
        }
    }

    private void finishService() {
        sIsRunning = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // STOP_FOREGROUND_REMOVE also removes the notification; below API 26 the service never
            // entered the foreground.
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
        stopSelf();
    }

    private void notifyProgress(int percentage) {
        mMainHandler.post(() -> {
            CopyServiceListener l = getListener();
            if (l != null) l.onCopyProgress(percentage);
        });
    }

    private void notifyCompleted(boolean shouldCallLaunch, int numItemsCopied) {
        mMainHandler.post(() -> {
            CopyServiceListener l = getListener();
            if (l != null) l.onCopyCompleted(shouldCallLaunch, numItemsCopied);
        });
    }

    private void notifyError(String errorMessage) {
        mMainHandler.post(() -> {
            CopyServiceListener l = getListener();
            if (l != null) l.onCopyError(errorMessage);
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sIsRunning = false;
        // isCancelled blocks further child copies from callbacks that still arrive.
        isCancelled = true;
        if (mExecutorService != null) {
            // shutdownNow interrupts running tasks and drops queued ones.
            mExecutorService.shutdownNow();
        }
        Log.d(TAG, "CopyForegroundService destroyed");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    // --- Inner callback class ---

    private class ServiceCopyCallback extends NativeSimpleCallback {
        int mItemCount;
        /**
         * Shadows the outer mDestPid and holds the destination of this batch.
         */
        long mDestPid;

        ServiceCopyCallback(Context context, int itemCount, long destPid) {
            super(context);
            mItemCount = itemCount;
            mDestPid = destPid;
        }

        @Override
        protected void onError(ErrCode code, String message) {
            String errorText;
            // A bad name gets the localized invalid-name text, an empty message gets the generic
            // text with the error code, and any other message is shown as given.
            if (code.APP_MISC_BADNAME()) {
                errorText = getString(R.string.error_invalid_name);
            } else if (message.isEmpty()) {
                errorText = getString(R.string.error_with_code, code.toString());
            } else {
                errorText = message;
            }
            notifyError(errorText);
            finishService();
        }

        @Override
        protected void onEnd(JSONObject result) throws JSONException {
            FolderOfflineManagerFactory factory = FolderOfflineManagerFactory.getInstance();
            // Updates the offline state of the destination folder after the batch copy.
            factory.getFolderOfflineManager(mDestPid).folderOfflineUpdate(mDestPid, true, true);

            // If the application is not a SyncApplication, the dirty call is skipped and
            // completion is still reported.
            try {
                ((SyncApplication) CopyForegroundService.this.getApplication()).toCallDirty();
            } catch (ClassCastException e) {
                SyncApplication.logwrite(TAG,
                        "Application failed cast to SyncApplication, skip dirty call");
            }

            notifyCompleted(false, mItemCount);

            // From API 26 this only logs; below it EncTaskService is started as a plain service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(TAG, "After creating copy, trigger dirty");
            } else {
                Intent dirtyService = new Intent(mContext, EncTaskService.class);
                Log.d(TAG, "run dirty");
                mContext.startService(dirtyService);
            }

            // Runs after the listener is notified, so success is reported before the service
            // stops.
            finishService();
        }
    }
}
