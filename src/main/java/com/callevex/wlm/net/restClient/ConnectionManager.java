package com.callevex.wlm.net.restClient;

import android.net.Uri;

import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.utilities.Logging;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs connection tasks on a fixed thread pool and cancels watched tasks
 * that do not finish in time.
 */


public class ConnectionManager {
    /**
     * Watchdog timeout in seconds and size of the connection pool
     */
    private static final int TIMEOUT = 90;
    private static final int MAX_CONCURRENT = 5;

    public static final Uri NOTIF_URI_ACTIVE = Uri.parse("wlm://com.callevex.wlm/ConnectionManager/NOTIF_URI/ACTIVE");
    public static final Uri NOTIF_URI_INACTIVE = Uri.parse("wlm://com.callevex.wlm/ConnectionManager/NOTIF_URI/INACTIVE");


    /**
     * Number of watchdogs currently waiting. Only watched tasks are counted, so unwatched uploads
     * never hold the state at ACTIVE.
     */
    private static final AtomicInteger sAtomicCount = new AtomicInteger(0);
    private static final ExecutorService sPool = Executors.newFixedThreadPool(MAX_CONCURRENT);
    /**
     * One watchdog thread per watched task, so no watchdog waits behind another. The timeout
     * starts at submission, so time spent queued behind MAX_CONCURRENT running tasks counts
     * against the 90 seconds.
     */
    private static final ExecutorService sWatchdog = Executors.newCachedThreadPool();

    /**
     * A simple interface, which allows failed tasks to clean up allocated resources.
     */
    interface CancellableCallable<T> extends Callable<T> {
        /**
         * Called if the cancellable callable was cancelled by watchdog.
         */
        void onCancelled();

        /**
         * Checks if the task should get automatically cancelled when the timeout expires.
         *
         * @return true if should be watched, false otherwise
         */
        boolean isWatchable();
    }


    /**
     * Submits a new connection task to the network interface pool (this thread should have network access).
     *
     * @param callable the calling instance which will run this task
     * @return a {@link Future} instance to monitor the running task
     */
    public static Future<?> submit(CancellableCallable<?> callable) {
        Future<?> future = sPool.submit(callable);
        Logging.i("submitted", callable.toString());
        if (callable.isWatchable()) {
            sWatchdog.execute(new Watchdog(future, callable));
        }
        return future;
    }


    private static final class Watchdog implements Runnable {
        final Future<?> mFuture;
        final CancellableCallable<?> mCallable;

        Watchdog(Future<?> future, CancellableCallable<?> callable) {
            mFuture = future;
            mCallable = callable;
        }

        public void run() {
            sAtomicCount.incrementAndGet();
            try {
                mFuture.get(TIMEOUT, TimeUnit.SECONDS);
            } catch (TimeoutException e) {
                // Called before cancel(true), so the timeout is reported even when the task
                // finishes between the timeout and the cancel and cancel returns false.
                mCallable.onCancelled();
                boolean cancelled = mFuture.cancel(true); // this interrupts the running task.
                Logging.d("wathdog activated:", cancelled);
            } catch (ExecutionException | InterruptedException | CancellationException e) {
            }
            // Sent after every watched task ends, whether it completed, failed or timed out:
            // ACTIVE while other watchdogs remain, INACTIVE when the count reaches zero.
            int remaining = sAtomicCount.decrementAndGet();
            WlmApplication.getResolver().notifyChange(remaining > 0 ? NOTIF_URI_ACTIVE: NOTIF_URI_INACTIVE, null);
        }
    }
}
