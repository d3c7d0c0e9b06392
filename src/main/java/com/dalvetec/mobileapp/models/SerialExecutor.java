/*
 * Chains tasks through a queue guarded by the object's lock. execute wraps and queues each task,
 * and starts the chain only when nothing is active. Each wrapper's finally then hands the next
 * queued task to the pool.
 */
package com.dalvetec.mobileapp.models;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

/**
 * Runs submitted tasks one at a time in submission order on the wrapped pool. Each task
 * schedules the next in its finally block, so a task that throws does not stall the queue.
 */
public class SerialExecutor implements Executor {
    final Queue<Runnable> tasks = new ArrayDeque<Runnable>();
    final Executor executor;
    /**
     * The task currently on the pool, or null once the queue has run dry. A null here is what lets
     * execute start a new chain.
     */
    Runnable active;

    public SerialExecutor(Executor executor) {
        this.executor = executor;
    }

    public synchronized void execute(final Runnable task) {
        tasks.add(new Runnable() {
            public void run() {
                try {
                    task.run();
                } finally {
                    scheduleNext();
                }
            }
        });
        // Example: while A is running, B and C are only queued. A's finally submits B, B's finally
        // submits C, and C's finally leaves active null.
        if (active == null) {
            scheduleNext();
        }
    }

    protected synchronized void scheduleNext() {
        if ((active = tasks.poll()) != null) {
            executor.execute(active);
        }
    }
}
