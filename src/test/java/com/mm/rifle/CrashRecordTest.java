/*
 * Checks that a crash record written by CrashReporter reads back through CrashUtils.readBasicInfo
 * with its crash type, thread name, version and device details. It also checks that
 * CrashType.parse accepts only its exact constant names. The first test calls CrashReporter.report
 * with an inline CrashHandler that keeps the record folder passed to dumpStack and fails the test
 * if handleError is called.
 */
package com.mm.rifle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The crash record's basic.json and the crash type it names. */
@RunWith(RobolectricTestRunner.class)
public class CrashRecordTest {

    @Test
    public void basicInfoWrittenByTheReporterReadsBack() {
        Application app = RuntimeEnvironment.getApplication();
        UserStrategy strategy = new UserStrategy();
        strategy.setVersionName("3.1");
        strategy.setVersionCode("31");
        Rifle.init(app, strategy, false);
        Rifle.putUserData("plan", "pro");
        // A one-slot array lets the anonymous handler pass the folder out, because a local
        // captured by an inner class must be effectively final.
        final File[] recordDir = new File[1];

        CrashReporter.getInstance().report(new CrashHandler() {
            public String getStack() { return "stack"; }
            public String getThreadName() { return "main"; }
            public String getThreadId() { return "2"; }
            public boolean dumpStack(File dir) { recordDir[0] = dir; return true; }
            // Type 1 is CrashType.JAVA's value, and the reporter stores it as the name "JAVA".
            public int getType() { return 1; }
            public boolean shortUpload() { return false; }
            public void onBasicInfoCollect(BasicInfo basicInfo) { }
            public void handleError(String message) { throw new AssertionError(message); }
            public CrashCallback getCrashCallback() { return null; }
        });

        BasicInfo read = CrashUtils.readBasicInfo(recordDir[0]);
        assertEquals(CrashType.JAVA, CrashType.parse(read.getCrashType()));
        // The crash name joins thread name and id as name(id): "main" and "2" give "main(2)".
        assertEquals("main(2)", read.getCrashName());
        assertTrue(read.getTime() > 0);
        assertEquals(String.valueOf(read.getTime()), read.getRecordKey());
        // The version is name(code) from the strategy: "3.1" and "31" give "3.1(31)".
        assertEquals("3.1(31)", read.getAppVersion());
        assertEquals(CrashUtils.getMmuid(app), read.getDeviceId());
        assertEquals(Config.processName, read.getProcessName());
        assertEquals(Build.VERSION.SDK_INT, read.getSdkInt());
        assertEquals(Build.FINGERPRINT, read.getFingerprint());
        // User data added after init still appears in the record, nested as a JSON object.
        assertTrue(read.toString().contains("\"userData\":{\"plan\":\"pro\"}"));
        // The reporter also leaves a .auth file in the record folder.
        assertTrue(new File(recordDir[0], ".auth").exists());
    }

    @Test
    public void crashTypeParsesOnlyItsOwnNames() {
        assertEquals(CrashType.NATIVE, CrashType.parse("NATIVE"));
        assertEquals(CrashType.UNKNOWN, CrashType.parse(null));
        // Matching is case-sensitive, so "java" gives UNKNOWN.
        assertEquals(CrashType.UNKNOWN, CrashType.parse("java"));
        // Bad JSON reads as an empty record rather than throwing.
        assertEquals(CrashType.UNKNOWN, CrashType.parse(new BasicInfo("not json").getCrashType()));
    }
}
