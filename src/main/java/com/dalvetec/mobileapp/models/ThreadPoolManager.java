/*
 * Serves as a ThreadFactory whose threads run each task at a fixed Android process priority. The
 * priority is applied from inside the new thread, just before the task starts.
 */
package com.dalvetec.mobileapp.models;

import java.util.concurrent.ThreadFactory;

/**
 * Creates threads that run with the given thread priority
 */
public class ThreadPoolManager implements ThreadFactory {
    private final int mThreadPriority;

    public ThreadPoolManager(int threadPriority) {
        mThreadPriority = threadPriority;
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        // android.os.Process.setThreadPriority with no thread id affects the calling thread, so it
        // must run inside the new thread, not in newThread itself.
        Runnable wrapperRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // Any failure to set the priority is swallowed, and the task still runs at the
                    // default priority.
                    android.os.Process.setThreadPriority(mThreadPriority);
                } catch (Throwable t) {
                }
                runnable.run();
            }
        };
        return new Thread(wrapperRunnable);
    }
}
