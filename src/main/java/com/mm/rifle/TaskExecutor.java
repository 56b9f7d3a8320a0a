/*
 * Runs tasks on one shared, lazily created scheduled executor whose threads are named "Rifle-1",
 * "Rifle-2" and so on. post is postDelayed with zero delay, and both are synchronized on the class
 * so the executor is created once. When Config.logEnabled is true each task is wrapped so a
 * registered ExceptionHandler can swallow its failures.
 */
package com.mm.rifle;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskExecutor {

    private static ScheduledThreadPoolExecutor executor = null;
    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;

    /**
     * Consulted only for tasks posted while Config.logEnabled is true; when it is null every
     * failure is rethrown.
     */
    private static ExceptionHandler exceptionHandler;

    public static void setExceptionHandler(ExceptionHandler exceptionHandler) {
        TaskExecutor.exceptionHandler = exceptionHandler;
    }

    public static synchronized void post(Runnable runnable) {
        postDelayed(runnable, 0, TimeUnit.NANOSECONDS);
    }

    public static synchronized void postDelayed(final Runnable runnable, long delay, TimeUnit unit) {
        if (null == executor) {
            // Rejected tasks are only logged, so they are dropped without running.
            executor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(), new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    Logger.warn("RifleThreadFactory -> rejectedExecution");
                }
            });
            executor.setMaximumPoolSize(10);
            executor.setKeepAliveTime(30, keepAliveUnit);
        }

        if (Config.logEnabled) {
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    } catch (Throwable e) {
                        // A handler returning true ends the task normally; otherwise the throwable
                        // is rethrown and, as with any scheduled task, is held in the
                        // ScheduledFuture that schedule returns and that is discarded here, rather
                        // than reaching the thread.
                        if (exceptionHandler != null && exceptionHandler.handle(e)) {
                            // ignore
                        } else {
                            throw e;
                        }
                    }
                }
            }, delay, unit);
        } else {
            executor.schedule(runnable, delay, unit);
        }
    }

    public static class NamedThreadFactory implements ThreadFactory {

        /**
         * Starts at 1, so the first thread is "Rifle-1"; the counter is atomic so concurrent calls
         * never get the same number.
         */
        private final AtomicInteger threadCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            String threadName = "Rifle-" + threadCount.getAndIncrement();

            Logger.info("RifleThreadFactory -> newThread : %s", threadName);
            return new Thread(runnable, threadName);
        }

    }

    public interface ExceptionHandler {

        /**
         * @return {@code true} if this exception was handled and should not be rethrown.
         */
        boolean handle(Throwable t);
    }

}
