package com.mm.rifle;

public class CrashRecovery {

    /**
     * A failure while dumping a crash is recoverable when it is an Exception; an Error is not.
     */
    public static boolean isRecoverable(Throwable throwable) {
        return throwable instanceof Exception;
    }
}
