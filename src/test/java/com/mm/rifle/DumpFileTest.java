/*
 * Tests CrashHandlerInstaller.writeDumpFile, which writes a record folder's jvm.dmp as a JSON
 * array with one object per thread, the crashing thread first. The dump helper writes into a fresh
 * temp folder and parses the file back. The cases cover the Caused by chain, the 300-line cap,
 * filtering out frames, and a failed write that deletes the folder.
 */
package com.mm.rifle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** CrashHandlerInstaller.writeDumpFile: the jvm.dmp of a crash. */
@RunWith(RobolectricTestRunner.class)
public class DumpFileTest {

    @Test
    public void crashThreadComesFirstWithItsCauses() throws Exception {
        Throwable root = new IllegalStateException("root");
        Throwable top = new RuntimeException("top", root);
        // A null filter keeps every frame.
        JSONArray threads = dump(top, null);

        JSONObject crash = threads.getJSONObject(0);
        assertEquals(1, crash.getInt("isCrashThread"));
        assertEquals(Thread.currentThread().getName(), crash.getString("threadName"));
        JSONArray stack = crash.getJSONArray("stackList");
        assertEquals(top.getStackTrace()[0].toString(), stack.getJSONObject(0).getString("line"));
        // The top exception's frames fill indexes 0 to n-1, so index n is the "Caused by:" line
        // and n+1 the cause as class:message. Index n+2 is the cause's first frame, with lineId
        // n+3, because ids count from 1.
        int causedBy = top.getStackTrace().length;
        assertEquals("Caused by:", stack.getJSONObject(causedBy).getString("line"));
        assertEquals("java.lang.IllegalStateException:root", stack.getJSONObject(causedBy + 1).getString("line"));
        assertEquals(causedBy + 3, stack.getJSONObject(causedBy + 2).getInt("lineId"));
        // The crash name, message and line come from the deepest cause, root, not from the thrown
        // top exception.
        assertEquals("java.lang.IllegalStateException", crash.getString("crashName"));
        assertEquals("root", crash.getString("crashMessage"));
        assertEquals(root.getStackTrace()[0].toString(), crash.getString("crashLine"));
        // The other live threads follow the crash thread, each marked 0.
        assertTrue(threads.length() > 1);
        assertEquals(0, threads.getJSONObject(1).getInt("isCrashThread"));
    }

    @Test
    public void longStacksAreCutAtThreeHundredLines() throws Exception {
        Throwable error = new RuntimeException("deep");
        // 400 frames exceed the cap, so the list keeps 299 frames with ids 1 to 299 and replaces
        // the rest with one marker line whose id is 300.
        StackTraceElement[] frames = new StackTraceElement[400];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new StackTraceElement("app.Deep", "call" + i, "Deep.java", i);
        }
        error.setStackTrace(frames);
        JSONArray stack = dump(error, null).getJSONObject(0).getJSONArray("stackList");

        assertEquals(300, stack.length());
        assertEquals("app.Deep.call298(Deep.java:298)", stack.getJSONObject(298).getString("line"));
        assertEquals(300, stack.getJSONObject(299).getInt("lineId"));
        assertEquals("too long be cutted!", stack.getJSONObject(299).getString("line"));
    }

    @Test
    public void filteredFramesAreLeftOutOfTheStackAndTheCrashLine() throws Exception {
        Throwable error = new RuntimeException("filtered");
        error.setStackTrace(new StackTraceElement[]{
                new StackTraceElement("com.wrapper.Proxy", "invoke", "Proxy.java", 1),
                new StackTraceElement("app.Screen", "open", "Screen.java", 2)});
        // The frame matching the filter "com.wrapper" is dropped from both the stack list and the
        // crash line, so app.Screen.open is all that remains.
        JSONObject crash = dump(error, "com.wrapper").getJSONObject(0);

        JSONArray stack = crash.getJSONArray("stackList");
        assertEquals(1, stack.length());
        assertEquals("app.Screen.open(Screen.java:2)", stack.getJSONObject(0).getString("line"));
        assertEquals("app.Screen.open(Screen.java:2)", crash.getString("crashLine"));
    }

    @Test
    public void aFileThatCannotBeWrittenRemovesTheRecord() throws Exception {
        File record = Files.createTempDirectory("record").toFile();
        // A folder named jvm.dmp makes the file impossible to write, so writeDumpFile returns
        // false and deletes the whole record.
        new File(record, "jvm.dmp").mkdir();

        assertFalse(CrashHandlerInstaller.writeDumpFile(record, Thread.currentThread(), new RuntimeException(), null));
        assertFalse(record.exists());
    }

    private static JSONArray dump(Throwable error, String filter) throws Exception {
        File record = Files.createTempDirectory("record").toFile();
        // Every case that uses this helper expects the write to succeed.
        assertTrue(CrashHandlerInstaller.writeDumpFile(record, Thread.currentThread(), error, filter));
        return new JSONArray(CrashUtils.readFileToString(new File(record, "jvm.dmp")));
    }
}
