/*
 * Singleton that tracks one game's place in a server-side queue and reports each change to weakly
 * held listeners. joinQueue either adopts a given RankInfo or calls QueueApi.enterQueue.
 * parseQueueQuery maps the reply's queueRanking to a QueueStatus and updates device or rank data.
 * When queued, startMonitorQueue starts a HandlerThread that repolls every queueUpdateInterval
 * seconds until exitQueue clears queuing. Join, accelerate and exit run on ThreadPoolManager
 * threads, and the queuing flag, playInfo, queueInfo and the listener list are all guarded by the
 * queryCallbacks monitor. The API calls use whatever context attachContext stored, which is null
 * until it is called.
 */
package elvetia.gamebox;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.yd.elvetia.gameboxlib.GameBoxManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class QueueManager {

    public enum QueueStatus {
        MSG_QUEUE_IS_QUEUING,
        MSG_QUEUE_HAS_DEVICE,
        MSG_QUEUE_NO_QUEUE,
        MSG_QUEUE_QUERY_FAILED,
        MSG_QUEUE_EXIT_SUCCESS,
        MSG_QUEUE_EXIT_FAILED,
    }

    public enum QueueOperateType {
        JOIN_QUEUE,
        INTERVAL_UPDATE,
        ACCELERATE_BEFORE,
        ACCELERATE,
        ACCELERATE_AFTER,
        EXIT,
    }

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile QueueManager instance;

    private Context context;
    /**
     * This is the single switch for the whole lifecycle. It is set only once polling starts and
     * cleared only by exitQueue. Public methods test it without the lock and then retest it under
     * the lock.
     */
    private volatile boolean queuing;

    private RankInfo queueInfo; // 排队信息
    private HandlerThread handlerThread;
    private Handler handler;

    private PlayInfo playInfo;

    /**
     * Holds listeners only weakly, so a listener that is no longer referenced elsewhere is dropped
     * on the next notification. Code that walks or changes the list locks on it.
     */
    public final List<WeakReference<QueueQueryCallback>> queryCallbacks = new ArrayList<>();

    public interface QueueQueryCallback {
        void onQueueStatus(QueueStatus status, QueueOperateType type);
    }

    private QueueManager() {

    }

    public static QueueManager getInstance() {
        if (instance == null) {
            synchronized (QueueManager.class) {
                if (instance == null) {
                    instance = new QueueManager();
                }
            }
        }
        return instance;
    }


    /**
     * Called from joinQueue while the queryCallbacks lock is held. If the interval is zero or
     * negative, it returns without setting queuing, so no polling happens and accelerateQueue and
     * exitQueue then do nothing. Each start creates a fresh HandlerThread and Handler, replacing
     * any earlier ones.
     */
    private void startMonitorQueue() {
        if (playInfo == null) {
            throw new IllegalArgumentException("playInfo is null");
        }
        if (playInfo.queueUpdateInterval <= 0) {
            if (DebugConfig.debug) {
                Logger.debug("QueueManager", "queueUpdateInterval is zero");
            }
            return;
        }
        if (queuing) {
            if (DebugConfig.debug) {
                Logger.debug("QueueManager", "queue is queuing");
            }
            return;
        }
        if (DebugConfig.debug) {
            Logger.debug("QueueManager", "startMonitorQueue");
        }
        handlerThread = new HandlerThread("QueueManager");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Each tick rechecks queuing under the lock, so clearing it in exitQueue stops the
                // loop even if a message is already pending.
                synchronized (queryCallbacks) {
                    if (queuing) {
                        queryQueueInfo(QueueOperateType.INTERVAL_UPDATE);
                        if (handlerThread.isAlive()) {
                            // Reschedules itself only while the thread is alive. Polling therefore
                            // keeps running, even after a device is assigned, until exitQueue
                            // clears queuing and quits the thread.
                            handler.sendEmptyMessageDelayed(6, playInfo.queueUpdateInterval * 1000L);
                        }
                    }
                }
            }
        };
        // queuing is set before the first message is posted, so the first tick sees it true. The
        // interval is in seconds: for example, 5 gives a 5000 ms delay.
        queuing = true;
        handler.sendEmptyMessageDelayed(6, playInfo.queueUpdateInterval * 1000L);
    }

    /**
     * Runs a blocking network query on the calling thread and reports the result through
     * parseQueueQuery. Callers are the handler thread and pool tasks.
     */
    private void queryQueueInfo(QueueOperateType queueUpdateType) {
        if (DebugConfig.debug) {
            Logger.debug("QueueManager", "queryQueueInfo gid = " + playInfo.gameInfo.getGid() + ", QueueUpdateType = " + queueUpdateType);
        }
        JSONObject response = QueueApi.queryQueueInfo(context, playInfo.gameInfo.getGid());
        parseQueueQuery(response, queueUpdateType);
    }

    /**
     * Returns true when the reply shows a device (ranking 0) or a place in line (ranking above 0),
     * which joinQueue uses to decide whether to start polling. A missing queueRanking defaults to
     * -2 and is reported as NO_QUEUE. A null response is reported as QUERY_FAILED.
     */
    private boolean parseQueueQuery(JSONObject response, QueueOperateType queueUpdateType) {
        boolean queueUpdated = false;
        if (response != null) {
            if (DebugConfig.debug) {
                Logger.debug("QueueManager", "parseQueueQuery response: " + response);
            }
            int queueRanking = response.optInt("queueRanking", -2);
            // 0 代表排队成功（有机型），大于 0 代表排队中，其余代表未排队
            if (queueRanking == 0) {
                applyDeviceInfo(response, playInfo.deviceInfo);
                notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_HAS_DEVICE, queueUpdateType);
                queueUpdated = true;
            } else if (queueRanking > 0) {
                updateQueueInfo(response);
                notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_IS_QUEUING, queueUpdateType);
                queueUpdated = true;
            } else {
                notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_NO_QUEUE, queueUpdateType);
            }
        } else {
            notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_QUERY_FAILED, queueUpdateType);
        }
        return queueUpdated;
    }

    /**
     * Missing fields become "" or 0 through optString and optInt. The whole reply text is stored
     * as the device list. playInfo.deviceInfo must be non-null.
     */
    private void applyDeviceInfo(JSONObject response, DeviceInfo deviceInfo) {
        deviceInfo.setPadCode(response.optString("padCode"));
        deviceInfo.setUsedTime(response.optInt("usedTime"));
        deviceInfo.setTotalTime(response.optInt("totalTime"));
        deviceInfo.setDeviceToken(response.optString("deviceToken"));
        deviceInfo.setDeviceList(response.toString());
    }

    private void updateQueueInfo(JSONObject response) {
        // Updates the existing RankInfo in place, so a reference from getQueueInfo sees new
        // values. Missing fields become 0.
        if (queueInfo != null) {
            queueInfo.queueRanking = response.optInt("queueRanking");
            queueInfo.queueWaitTime = response.optInt("queueWaitTime");
        } else {
            queueInfo = new RankInfo(response.optInt("queueRanking"), response.optInt("queueWaitTime"));
        }
        queueInfo.gameInfo = playInfo.gameInfo;
    }

    /**
     * Listeners are called while the lock is held, on whichever thread triggered the query, never
     * specifically the main thread.
     */
    private void notifyQueueQueryCallback(QueueStatus status, QueueOperateType queueUpdateType) {
        Logger.debug("QueueManager", "notifyQueueQueryCallback QueueStatus: " + status + ", QueueOperateType: " + queueUpdateType);
        synchronized (queryCallbacks) {
            for (int i = 0; i < queryCallbacks.size(); i++) {
                QueueQueryCallback callback = queryCallbacks.get(i).get();
                if (callback != null) {
                    callback.onQueueStatus(status, queueUpdateType);
                } else {
                    // WeakReference equality is identity, so this removes exactly this entry. With
                    // [cleared A, B], A is removed at i=0, i drops to -1, and the loop then reads
                    // B at i=0.
                    queryCallbacks.remove(queryCallbacks.get(i));
                    // 移除后下一个元素前移到当前位置
                    i--;
                }
            }
        }
    }

    public void attachContext(Context ctx) {
        // Keeps only the application context, so no Activity is retained by the singleton.
        this.context = ctx.getApplicationContext();
    }

    /**
     * Does nothing unless queuing. The exit call and cleanup run on a pool thread, and queuing is
     * rechecked under the lock so that two quick calls exit only once.
     */
    public void exitQueue() {
        if (DebugConfig.debug) {
            Logger.debug("QueueManager", "exitQueue");
        }
        if (queuing) {
            if (playInfo == null && DebugConfig.debug) {
                Logger.debug("QueueManager", "exitQueue playInfo is null");
            }
            ThreadPoolManager.getInstance().executeBkg(new Runnable() {
                @Override
                public void run() {
                    synchronized (queryCallbacks) {
                        if (queuing) {
                            int result = QueueApi.exitQueue(context, playInfo.gameInfo.getGid());
                            Logger.debug("QueueManager", "exitQueue status: " + result);

                            // Only a result of 0 counts as a successful exit, but cleanup below
                            // runs either way.
                            if (result == 0) {
                                notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_EXIT_SUCCESS, QueueOperateType.EXIT);
                            } else {
                                notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_EXIT_FAILED, QueueOperateType.EXIT);
                            }

                            handler.removeCallbacksAndMessages(null);
                            handlerThread.quit();

                            queuing = false;
                            queueInfo = null;
                            // Every listener is dropped after the exit result is delivered, so
                            // listeners must register again before the next join. playInfo is
                            // kept.
                            queryCallbacks.clear();
                        }
                    }
                }
            });
        }
    }

    /**
     * Throws immediately if no game was ever joined. The request itself is sent only while
     * queuing, on a pool thread. The server reply is just logged. Listeners see the effect through
     * the ACCELERATE_BEFORE and ACCELERATE_AFTER query results, which bracket the request.
     */
    public synchronized void accelerateQueue(int jumpCount) {
        if (playInfo == null) {
            throw new IllegalArgumentException("playInfo is null");
        }

        if (queuing) {
            ThreadPoolManager.getInstance().executeBkg(new Runnable() {
                @Override
                public void run() {
                    synchronized (queryCallbacks) {
                        if (queuing) {
                            queryQueueInfo(QueueOperateType.ACCELERATE_BEFORE);
                            JSONObject ret = QueueApi.accelerateQueue(context, playInfo.gameInfo.getGid(), jumpCount, GameBoxManager.getInstance(context).getMemberLevel().ordinal());
                            Logger.debug("QueueManager", "accelerateQueue: " + ret);
                            queryQueueInfo(QueueOperateType.ACCELERATE_AFTER);
                        }
                    }
                }
            });
        }
    }

    /**
     * A null playInfo throws on the caller's thread, but the state is set on a pool thread, so
     * getDeviceInfo may still return null right after this call. A second join while queuing is
     * ignored.
     */
    public void joinQueue(PlayInfo playInfo, RankInfo queueInfo) {
        Logger.debug("QueueManager", "joinQueue");
        if (playInfo == null) {
            throw new IllegalArgumentException("playInfo is null");
        }
        if (!queuing) {
            ThreadPoolManager.getInstance().executeBkg(new Runnable() {
                @Override
                public void run() {
                    synchronized (queryCallbacks) {
                        if (!queuing) {
                            QueueManager.this.playInfo = playInfo;
                            // A supplied RankInfo means the caller already holds a place, so the
                            // server is not asked again. It is reported as IS_QUEUING and polling
                            // starts directly.
                            if (queueInfo != null) {
                                QueueManager.this.queueInfo = queueInfo;
                                QueueManager.this.queueInfo.gameInfo = QueueManager.this.playInfo.gameInfo;

                                notifyQueueQueryCallback(QueueStatus.MSG_QUEUE_IS_QUEUING, QueueOperateType.JOIN_QUEUE);
                                startMonitorQueue();
                            } else {
                                Logger.debug("QueueManager", "joinQueue gid = " + QueueManager.this.playInfo.gameInfo.getGid());
                                JSONObject response = QueueApi.enterQueue(context, QueueManager.this.playInfo.gameInfo.getGid(), GameBoxManager.getInstance(context).getMemberLevel().ordinal());
                                boolean hasQueue = parseQueueQuery(response, QueueOperateType.JOIN_QUEUE);
                                if (hasQueue) { // 开始排队，进行排队信息更新
                                    startMonitorQueue();
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns null until a join task has stored playInfo.
     */
    public DeviceInfo getDeviceInfo() {
        if (playInfo != null) {
            return playInfo.deviceInfo;
        }
        return null;
    }

    public RankInfo getQueueInfo() {
        return queueInfo;
    }

    /**
     * Duplicates are detected by identity and ignored. Cleared entries are left for
     * notifyQueueQueryCallback to prune.
     */
    public void registerQueueQueryCallback(QueueQueryCallback queryListener) {
        Logger.debug("QueueManager", "registerQueueQueryCallback");
        if (queryListener != null) {
            synchronized (queryCallbacks) {
                for (WeakReference<QueueQueryCallback> it : queryCallbacks) {
                    QueueQueryCallback callback = it.get();
                    if (callback == queryListener) {
                        return;
                    }
                }
                queryCallbacks.add(new WeakReference<>(queryListener));
            }
        }
    }

    /**
     * Removes only the first entry that refers to this exact listener, matched by identity. An
     * unknown listener is a no-op.
     */
    public void unregisterQueueQueryCallback(QueueQueryCallback queryListener) {
        if (queryListener != null) {
            synchronized (queryCallbacks) {
                int callbackSize = queryCallbacks.size();
                for (int i = 0; i < callbackSize; i++) {
                    QueueQueryCallback registeredCallback = queryCallbacks.get(i).get();
                    if (registeredCallback == queryListener) {
                        queryCallbacks.remove(queryCallbacks.get(i));
                        break;
                    }
                }
            }
        }
    }
}
