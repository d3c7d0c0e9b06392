/*
 * Holds four thread pools, created together and shared through getInstance. Two are single-thread
 * pools for camera work whose waiting queues can be emptied on demand. The other two are fixed
 * pools of twice the processor count, for general and for lightweight background work. Every pool
 * uses an unbounded LinkedBlockingQueue, so while a pool runs, submissions wait in its queue
 * instead of being rejected.
 */
package com.dalvetec.mobileapp.models;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DefaultExecutorSupplier {
    /**
     * Read once when the class loads; for example, 4 cores give 8 threads in each general pool.
     */
    private static final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    private static final int PROCESS_CAM_CORE_POOL_SIZE = 3 ;
    private static DefaultExecutorSupplier sInstance;
    private ThreadPoolExecutor mForBackgroundTasks;
    private ThreadPoolExecutor mProcessingCameraTasks;
    private ThreadPoolExecutor mAddingCameraUploadTask;
    private ThreadPoolExecutor mForLightWeightBackgroundTasks;
    /**
     * Kept as fields so the clear methods can drop queued camera tasks; the queues of the general
     * pools are not kept.
     */
    private LinkedBlockingQueue<Runnable> processingCameraQueue;
    private LinkedBlockingQueue<Runnable> addingCameraQueue;

    private DefaultExecutorSupplier() {
        ThreadPoolManager backgroundThreadFactory = new ThreadPoolManager(10);
        ThreadPoolManager processThreadFactory =  new ThreadPoolManager(0);
        processingCameraQueue= new LinkedBlockingQueue<>();
        // With core and max size both 1, camera tasks run one at a time in submission order; the
        // 60-second keep-alive has no effect because core threads are not set to time out.
        mProcessingCameraTasks = new ThreadPoolExecutor(
                1,
                1,
                60L,
                TimeUnit.SECONDS,
                processingCameraQueue,
                processThreadFactory);
        addingCameraQueue= new LinkedBlockingQueue<>();
        mAddingCameraUploadTask = new ThreadPoolExecutor(
                1,
                1,
                60L,
                TimeUnit.SECONDS,
                addingCameraQueue,
                processThreadFactory);

        mForBackgroundTasks = new ThreadPoolExecutor(
                NUMBER_OF_CORES * 2,
                NUMBER_OF_CORES * 2,
                60L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                backgroundThreadFactory);

        mForLightWeightBackgroundTasks = new ThreadPoolExecutor(
                NUMBER_OF_CORES * 2,
                NUMBER_OF_CORES * 2,
                60L,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                backgroundThreadFactory);

    }

    /**
     * Creates the instance when none is stored yet; otherwise returns the stored one.
     */
    public static DefaultExecutorSupplier getInstance() {
        if (sInstance == null) {
            synchronized (DefaultExecutorSupplier.class) {
                sInstance = new DefaultExecutorSupplier();
            }
        }
        return sInstance;
    }

    public ThreadPoolExecutor forBackgroundTasks() {
        return mForBackgroundTasks;
    }

    public ThreadPoolExecutor forLightWeightBackgroundTasks() {
        return mForLightWeightBackgroundTasks;
    }

    public ThreadPoolExecutor forProcessingCameraTasks() {
        return mProcessingCameraTasks;
    }
    /**
     * Removes only tasks that are still waiting; a task already running on the pool's thread is
     * not stopped.
     */
    public void clearProcessingCameraQueue(){
        processingCameraQueue.clear();
    }
    public ThreadPoolExecutor forAddingCameraTasks() {
        return mAddingCameraUploadTask;
    }
    public void clearAddingCameraTasksQueue(){
        addingCameraQueue.clear();
    }
}
