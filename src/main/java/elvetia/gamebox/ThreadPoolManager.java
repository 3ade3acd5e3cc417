/*
 * Process-wide pair of executors: a "UI" pool sized from the CPU count and a single-thread
 * background pool, both with unbounded priority queues. executeUi and executeBkg wrap each
 * Runnable in a PriorityRunnable stamped with its enqueue time. Waiting tasks therefore leave the
 * queue in the order PriorityRunnable's comparison gives, not strictly first-in first-out.
 * resizePools can later enlarge both pools.
 */
package elvetia.gamebox;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPoolManager {

    private ThreadPoolExecutor uiPool;
    private ThreadPoolExecutor bkgPool;

    /**
     * 线程池静态内部类SingleTone
     */
    private static class InstanceHolder {
        /**
         * Built on the first getInstance call; class initialization makes that construction happen
         * once even under concurrent calls.
         */
        public static final ThreadPoolManager INSTANCE = new ThreadPoolManager();
    }

    /**
     * 对外提供ThreadPoolManager单例对象的接口
     */
    public static ThreadPoolManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private ThreadPoolManager() {
        int poolSize = defaultPoolSize();
        // Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
        // past poolSize and the one-second keep-alive does not retire core threads.
        uiPool = new ThreadPoolExecutor(poolSize, poolSize, 1, TimeUnit.SECONDS, new
                PriorityBlockingQueue<Runnable>(), new PoolThreadFactory(true));
        bkgPool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new
                PriorityBlockingQueue<Runnable>(), new PoolThreadFactory(false));
    }

    private int defaultPoolSize() {
        //根据当前设备的CPU核心数，设置最大线程数
        int coreCount = Runtime.getRuntime().availableProcessors() / 2;
        // Half the processors, floored at 2: 8 processors give 4 threads, 2 processors give 2.
        return Math.max(2, coreCount);
    }

    /**
     * 适配当前设备的最大线程数
     */
    public void resizePools() {
        int coreCount = Runtime.getRuntime().availableProcessors() / 2;
        // Both pools get max(4, processors/2); on 4 processors each becomes 4 threads. The value
        // is never below either starting size, so the pools only grow.
        int uiPoolSize = Math.max(4, coreCount);
        // The maximum grows first: a core size above the current maximum is refused
        uiPool.setMaximumPoolSize(uiPoolSize);
        uiPool.setCorePoolSize(uiPoolSize);
        int bkgPoolSize = Math.max(4, coreCount);
        bkgPool.setMaximumPoolSize(bkgPoolSize);
        bkgPool.setCorePoolSize(bkgPoolSize);
    }

    /**
     * 在ui线程池中执行Runnable
     */
    public void executeUi(Runnable runnable) {
        // The enqueue time is set before execute, so it is in place when the queue compares this
        // task with others.
        PriorityRunnable priorityRunnable = new PriorityRunnable(runnable, true, 5);
        priorityRunnable.setEnqueueTime(System.currentTimeMillis());
        uiPool.execute(priorityRunnable);
    }

    /**
     * 在后台线程池中执行Runnable
     */
    public void executeBkg(Runnable runnable) {
        PriorityRunnable priorityRunnable = new PriorityRunnable(runnable, false, 5);
        priorityRunnable.setEnqueueTime(System.currentTimeMillis());
        bkgPool.execute(priorityRunnable);
    }

    private static class PoolThreadFactory implements ThreadFactory {
        private boolean isUi;
        /**
         * Each factory has its own counter, so the UI and background pools each number their
         * threads from 1, e.g. "DxOptUiThreadPool#1".
         */
        private AtomicInteger threadCounter = new AtomicInteger(1);

        public PoolThreadFactory(boolean ui) {
            isUi = ui;
        }

        @Override
        public Thread newThread(Runnable r) {
            if (isUi) {
                return new Thread(r, "DxOptUiThreadPool#" + threadCounter.getAndIncrement());
            } else {
                return new Thread(r, "DxOptBkgThreadPool#" + threadCounter.getAndIncrement());
            }
        }

    }
}
