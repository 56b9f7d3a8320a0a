/*
 * Blocks the calling thread while CrashUploader.uploadCrash runs on TaskExecutor, then returns its
 * result. The worker clears waiting and notifies under the lock in a finally, so the caller wakes
 * even when the upload throws.
 */
package com.mm.rifle;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class SyncUploader {

    private final String lock = "FastUploader";
    private long timeoutMillis;
    private boolean waiting = true;
    private AtomicBoolean uploadResult = new AtomicBoolean(false);

    public SyncUploader() {
        this(2 * 1000);
    }

    public SyncUploader(long timeOutMillis) {
        timeoutMillis = timeOutMillis;
    }

    public boolean upload(final File crashRecordDir, boolean forceUpload) {
        // Each call waits for its own upload, not for one an earlier call already finished.
        waiting = true;
        uploadResult.set(false);
        TaskExecutor.post(new Runnable() {
            @Override
            public void run() {
                try {
                    uploadResult.set(CrashUploader.uploadCrash(crashRecordDir));
                } finally {
                    synchronized (lock) {
                        waiting = false;
                        lock.notifyAll();
                    }
                }
            }
        });

        // waiting is checked under the lock, so a notify that fires before the caller reaches wait
        // is not missed.
        synchronized (lock) {
            if (waiting) {
                try {
                    // Without forceUpload the wait has no limit. With it, the wait ends after
                    // timeoutMillis (2000 by default), and the result read then can still be
                    // false.
                    if (!forceUpload) {
                        lock.wait();
                    } else {
                        lock.wait(timeoutMillis);
                    }
                } catch (InterruptedException e) {
                    Logger.printError(e);
                    Thread.currentThread().interrupt();
                }
            }
            return uploadResult.get();
        }
    }
}
