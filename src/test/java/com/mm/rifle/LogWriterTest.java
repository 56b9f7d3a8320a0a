/*
 * Checks how LogWriter turns breadcrumb lines into numbered log files. appendLog holds lines in
 * memory, cuts long content to 2048 characters, and hands a batch to TaskExecutor when the
 * hundredth line arrives. The static writeLogFile writes one file per call, skips blank text, and
 * keeps at most the given number of log files. Each test starts from a new temp base directory, so
 * file counts begin at zero.
 */
package com.mm.rifle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;

/** Breadcrumb lines and the log files they are flushed to. */
@RunWith(RobolectricTestRunner.class)
public class LogWriterTest {

    /**
     * The directory the tests expect every log file to land in.
     */
    private File logsDir;

    @Before
    public void setUp() throws Exception {
        Config.appContext = RuntimeEnvironment.getApplication();
        // A new temp folder per test keeps files written by another test out of the
        // empty-directory assertions.
        Config.baseDir = Files.createTempDirectory("rifle").toString();
        logsDir = CrashUtils.getLogsDir();
    }

    @Test
    public void cutsLongContentAndFlushesOnEveryHundredthLine() throws Exception {
        LogWriter writer = new LogWriter();
        // 3000 characters of content; the first line of the file is expected to hold only the
        // first 2048.
        writer.appendLog("big", UserDataTest.repeat('x', 3000));
        for (int i = 1; i < 99; i++) {
            writer.appendLog("step", "line " + i);
        }
        TestSupport.drainTasks();
        assertEquals(0, logsDir.list().length);

        // The hundredth line starts the write, and drainTasks waits for it on the executor's
        // thread.
        writer.appendLog("step", "line 99");
        TestSupport.drainTasks();
        assertArrayEquals(new String[]{"log_1.txt"}, logsDir.list());
        String[] lines = TestSupport.readAll(new FileInputStream(new File(logsDir, "log_1.txt"))).split("\n");
        // Each line begins with its running index from 0 and "|", and ends with "|tag|content".
        assertEquals(100, lines.length);
        assertTrue(lines[0].startsWith("0|"));
        assertTrue(lines[0].endsWith("|big|" + UserDataTest.repeat('x', 2048)));
        assertTrue(lines[99].startsWith("99|") && lines[99].endsWith("|step|line 99"));
    }

    @Test
    public void writeLogFileNumbersOnAndDropsTheOldestPastTen() throws Exception {
        // Text that is only spaces and a newline is expected to write no file.
        LogWriter.writeLogFile(10, " \n ");
        assertEquals(0, logsDir.list().length);

        // A file that isn't named like a log must survive the trimming and must not count toward
        // the ten.
        CrashUtils.writeFile(new File(logsDir, "notes.txt"), "not a log");
        // Eleven writes make log_1 to log_11; with a limit of 10 the oldest, log_1, is dropped.
        for (int i = 1; i <= 11; i++) {
            LogWriter.writeLogFile(10, "entry " + i);
        }
        String[] names = logsDir.list();
        // The sort is by string, which is why log_10 and log_11 come before log_2 in the expected
        // list.
        Arrays.sort(names);
        assertEquals(Arrays.asList("log_10.txt", "log_11.txt", "log_2.txt", "log_3.txt", "log_4.txt", "log_5.txt",
                "log_6.txt", "log_7.txt", "log_8.txt", "log_9.txt", "notes.txt"), Arrays.asList(names));
        // The newest file holds exactly the text it was given.
        assertEquals("entry 11", CrashUtils.readFileToString(new File(logsDir, "log_11.txt")));
    }
}
