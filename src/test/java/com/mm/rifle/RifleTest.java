/*
 * Starts Rifle before each test with a crash callback that records the crash type, whether
 * crash/java exists yet under Config.baseDir, and the stack. One test crashes worker threads
 * through CrashHandlerInstaller.crashForTest. It expects a callback first, then one zip per crash
 * left in the uploading folder, since no server answers. The zip holds basic.json with user data,
 * the flushed breadcrumbs, the dump and the .auth marker. The other tests check that a second init
 * changes nothing and that an ICrashLog set with setCrashLog hears library lines only while
 * logging is on.
 */
package com.mm.rifle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipFile;

/** The start and what it sets going, with no server answering. */
@RunWith(RobolectricTestRunner.class)
public class RifleTest {

    /**
     * Copy-on-write because the callback runs on the crashing thread while the test thread reads
     * the list.
     */
    private static final List<String> callbacks = new CopyOnWriteArrayList<>();

    @Before
    public void init() {
        UserStrategy strategy = new UserStrategy();
        // Whether crash/java exists at callback time is part of the recorded text; the expected
        // "false" shows the callback runs before the record is written.
        strategy.setCrashCallback((type, stack) -> callbacks.add(
                type + " " + new File(Config.baseDir, "crash/java").exists() + " " + stack));
        // secondInitChangesNothing expects the true passed here to stay in force after a later
        // init with false.
        Rifle.init(RuntimeEnvironment.getApplication(), strategy, true);
    }

    @Test
    public void crashOnWorkerThreadIsRecordedAndKeptForLater() throws Exception {
        Rifle.appendLog("page", "opened settings");
        // A value with "%" checks that user data is stored as given, not used as a format string.
        Rifle.putUserData("user", "50%");
        Rifle.putUserData("level", 7);
        // A named thread, because crashName is expected to start with "worker(".
        Thread worker = new Thread(CrashHandlerInstaller::crashForTest, "worker");
        worker.start();
        worker.join();
        // Waits for the executor work that turns the crash into a zip.
        TestSupport.drainTasks();

        // Told first, before the record's folder exists.
        assertEquals(1, callbacks.size());
        assertTrue(callbacks.get(0), callbacks.get(0).startsWith(
                "JAVA false java.lang.RuntimeException: this crash is only for test"));
        // With no server answering, the zip stays in the uploading folder; its name starts with
        // the crash type.
        File[] zips = CrashUtils.getUploadingDir().listFiles();
        assertEquals(1, zips.length);
        assertTrue(zips[0].getName().startsWith("JAVA_"));
        try (ZipFile zip = new ZipFile(zips[0])) {
            JSONObject basic = new JSONObject(TestSupport.read(zip, "crash/basic.json"));
            assertEquals("JAVA", basic.getString("crashType"));
            assertTrue(basic.getString("crashName").startsWith("worker("));
            assertEquals("50%", basic.getJSONObject("userData").getString("user"));
            assertEquals(7, basic.getJSONObject("userData").getInt("level"));
            // The one breadcrumb is expected in the zip's log_1.txt even though far fewer than 100
            // lines were appended.
            assertTrue(TestSupport.read(zip, "crash/logs/log_1.txt").contains("|page|opened settings\n"));
            assertTrue(TestSupport.read(zip, "crash/jvm.dmp").contains("crashForTest"));
            assertNotNull(zip.getEntry("crash/.auth"));
        }

        // The next crash in the same process gets a record of its own.
        Thread second = new Thread(CrashHandlerInstaller::crashForTest, "second");
        second.start();
        second.join();
        TestSupport.drainTasks();
        assertEquals(2, callbacks.size());
        assertEquals(2, CrashUtils.getUploadingDir().list().length);
    }

    @Test
    public void secondInitChangesNothing() {
        UserStrategy first = Config.strategy;
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

        // A different strategy and logging off, both expected to be ignored.
        Rifle.init(RuntimeEnvironment.getApplication(), new UserStrategy(), false);

        assertSame(first, Config.strategy);
        assertTrue(Config.logEnabled);
        // The default uncaught-exception handler must be the same object, so it was not installed
        // a second time.
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void crashLogGetsTheLibraryLinesOnlyWhileLoggingIsOn() throws Exception {
        // Lets earlier startup tasks finish first, so none of their lines reach the recorder.
        TestSupport.drainTasks();
        List<String> lines = new ArrayList<>();
        Rifle.setCrashLog(TestSupport.recorder(lines));
        try {
            // With nothing buffered, flushSync is expected to log "saveLog2FileSync, count: 0" at
            // info level under the tag "Rifle".
            Config.logWriter.flushSync();
            // Logger.warn fills "%s" from its arguments, giving "low disk".
            Logger.warn("low %s", "disk");
            assertEquals("i Rifle saveLog2FileSync, count: 0", lines.get(0));
            assertEquals("w Rifle low disk", lines.get(1));

            lines.clear();
            // With logging off, neither call may reach the recorder.
            Config.logEnabled = false;
            Config.logWriter.flushSync();
            Logger.warn("low %s", "disk");
            assertTrue(lines.isEmpty());
        } finally {
            // Restored in finally, so a failed assertion still leaves logging on and no recorder
            // for the other tests.
            Config.logEnabled = true;
            Rifle.setCrashLog(null);
        }
    }
}
