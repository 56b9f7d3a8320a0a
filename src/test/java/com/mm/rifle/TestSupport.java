/*
 * Helpers the tests share: waiting for TaskExecutor to go idle, storing referee IPs the way
 * RefereeStore reads them, reading zip entries and streams as UTF-8 text, and an ICrashLog that
 * records what it is told.
 */
package com.mm.rifle;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

final class TestSupport {

    /** Waits until TaskExecutor's single thread has run everything posted so far. */
    static void drainTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // A marker task posted behind everything already queued. The assertion fails the test if
        // it hasn't run within 60 seconds, as when a task keeps the thread blocked.
        TaskExecutor.post(done::countDown);
        assertTrue(done.await(60, TimeUnit.SECONDS));
    }

    /** Points the library's https referee IPs at the given host:port, as RefereeStore reads them. */
    static void storeHttpsIps(Context context, String address) {
        // The key is "referee_http_ip_" plus the scheme, and the value is a JSON array holding one
        // address. commit writes at once, so the next read sees it.
        context.getSharedPreferences("pref_rifle_", Context.MODE_MULTI_PROCESS).edit()
                .putString("referee_http_ip_https", new JSONArray().put(address).toString()).commit();
    }

    static String read(ZipFile zip, String name) throws IOException {
        // getEntry gives null for a name not in the zip, and the read then fails with an exception
        // rather than giving empty text.
        try (InputStream in = zip.getInputStream(zip.getEntry(name))) {
            return readAll(in);
        }
    }

    static String readAll(InputStream in) throws IOException {
        // Reads the whole stream and decodes it as UTF-8.
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** An ICrashLog that keeps each line as "level tag message". */
    static ICrashLog recorder(final List<String> lines) {
        // Each line is "level tag message", or "error tag exception" for printError, so tests can
        // compare whole strings.
        return new ICrashLog() {
            public void d(String tag, String msg) { lines.add("d " + tag + " " + msg); }
            public void i(String tag, String msg) { lines.add("i " + tag + " " + msg); }
            public void w(String tag, String msg) { lines.add("w " + tag + " " + msg); }
            public void e(String tag, String msg) { lines.add("e " + tag + " " + msg); }
            public void printError(String tag, Throwable error) { lines.add("error " + tag + " " + error); }
        };
    }
}
