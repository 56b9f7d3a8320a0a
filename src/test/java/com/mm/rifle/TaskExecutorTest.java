/*
 * Checks that TaskExecutor runs posted tasks in order, runs delayed ones after their delay, and
 * keeps working after a task throws. The exception handler must hear of a failure only while
 * Config.logEnabled is true. It also checks SyncUploader.upload with a file that is no record: the
 * call gives false, and with the executor's thread blocked it waits about its 300 ms limit when
 * forced. Unforced, it waits until the executor is free.
 */
package com.mm.rifle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** TaskExecutor and SyncUploader, which waits on it. */
@RunWith(RobolectricTestRunner.class)
public class TaskExecutorTest {

    @Test
    public void delayedTasksRunLaterAndTheHandlerIsAskedOnlyWhileLoggingIsOn() throws Exception {
        List<String> ran = new CopyOnWriteArrayList<>();
        CountDownLatch delayedDone = new CountDownLatch(1);
        // The delayed task is posted first, but at 200 ms it is expected to run after the one
        // posted next with no delay.
        TaskExecutor.postDelayed(() -> { ran.add("delayed"); delayedDone.countDown(); }, 200, TimeUnit.MILLISECONDS);
        TaskExecutor.post(() -> ran.add("now"));
        assertTrue(delayedDone.await(10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("now", "delayed"), ran);

        List<Throwable> handled = new CopyOnWriteArrayList<>();
        TaskExecutor.setExceptionHandler(error -> handled.add(error));
        try {
            Config.logEnabled = true;
            // The thrown exception must reach the handler. The drainTasks after it also shows the
            // executor still runs tasks after one has thrown.
            TaskExecutor.post(() -> { throw new IllegalStateException("logging on"); });
            TestSupport.drainTasks();
            Config.logEnabled = false;
            // Logging is off now, so this failure must not reach the handler; one handled error in
            // total is expected.
            TaskExecutor.post(() -> { throw new IllegalStateException("logging off"); });
            TestSupport.drainTasks();
        } finally {
            Config.logEnabled = false;
            TaskExecutor.setExceptionHandler(null);
        }
        assertEquals(1, handled.size());
        assertEquals("logging on", handled.get(0).getMessage());
    }

    @Test
    public void syncUploadWaitsWithALimitOnlyWhenForced() throws Exception {
        final File notARecord = new File("no-such-record");
        SyncUploader uploader = new SyncUploader(300);
        // The executor is idle here, so an unforced upload of a non-record returns false without
        // blocking.
        assertFalse(uploader.upload(notARecord, false));
        CountDownLatch release = new CountDownLatch(1);
        // Blocks the executor's thread until release counts down, so no upload work can complete.
        TaskExecutor.post(() -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
        });
        // A second upload on the same uploader waits for its own result too.
        long start = System.nanoTime();
        // Forced, the call gives up after its 300 ms limit and returns false. The 250 to 5000 ms
        // window allows for timer slack.
        assertFalse(uploader.upload(notARecord, true));
        long waited = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        assertTrue(waited + " ms", waited >= 250 && waited < 5000);

        // An unforced upload on its own thread; after a second it is still waiting on the blocked
        // executor, and it ends once release lets the queue move.
        Thread unforced = new Thread(() -> new SyncUploader(300).upload(notARecord, false));
        unforced.start();
        unforced.join(1000);
        assertTrue(unforced.isAlive());
        release.countDown();
        unforced.join(10000);
        assertFalse(unforced.isAlive());
    }
}
