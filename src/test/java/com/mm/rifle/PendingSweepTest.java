/*
 * Lays out on disk what earlier runs could leave behind, then starts Rifle with no network and
 * brings the network back by broadcast. The leftovers are crash record folders under
 * crash/java/<process>, some marked by an .auth file, plus zips and other files in the uploading
 * folder. The CrashApiServer stub listens on a local HTTPS address stored as the https referee IP.
 * The test checks that nothing is sent while offline and that a connectivity receiver is
 * registered. Once online, it checks which leftovers are uploaded, deleted or kept.
 */
package com.mm.rifle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Looper;

import com.mm.stub.CrashApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The sweep of records left by earlier runs, first with no network, then when it comes back. */
@RunWith(RobolectricTestRunner.class)
public class PendingSweepTest {

    @Test
    public void sweepWaitsForTheNetworkThenUploadsWhatIsPending() throws Exception {
        CrashApiServer server = new CrashApiServer("{}");
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Stored before init, so the library's uploads go to the stub.
            TestSupport.storeHttpsIps(app, server.address());
            File base = new File(CrashUtils.getCrashCollectorDir(app));
            // The folder name uses the sanitized process name, the same path the sweep is expected
            // to look under.
            File process = new File(base, "crash/java/" + CrashUtils.sanitizeFileName(CrashUtils.getProcessName(app)));
            // A marked record with a readable basic.json of type JAVA and time 1000. It should be
            // zipped as JAVA_1000_<md5 of its path>.zip, uploaded, and removed.
            File record = record(process, "a", true);
            BasicInfo info = new BasicInfo();
            info.setCrashType(CrashType.JAVA);
            info.setTime(1000);
            CrashUtils.writeFile(new File(record, "basic.json"), info.toString());
            // No .auth marker; the sweep is expected to leave this folder alone.
            File unmarked = record(process, "b", false);
            File unreadable = record(process, "c", true);
            // Marked, but basic.json is a directory and can't be read as a file; this record is
            // expected to be deleted.
            new File(unreadable, "basic.json").mkdir();
            File uploading = new File(base, "uploading");
            uploading.mkdirs();
            File leftover = new File(uploading, "JAVA_5_left.zip");
            // A ready zip that holds crash/basic.json, which the stub accepts. It should be sent
            // under its own name and then deleted.
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(leftover))) {
                zip.putNextEntry(new ZipEntry("crash/basic.json"));
                zip.write("{}".getBytes());
            }
            File refused = new File(uploading, "JAVA_6_junk.zip");
            // Not a zip, so the stub answers "missing params".
            CrashUtils.writeFile(refused, "not a zip");
            // A zip name with no crash-type prefix is expected to be deleted without being
            // accepted.
            File untyped = new File(uploading, "untyped.zip");
            CrashUtils.writeFile(untyped, "no type");
            // A file without the .zip ending in the uploading folder is expected to be deleted.
            File notZip = new File(uploading, "notes.txt");
            CrashUtils.writeFile(notZip, "left behind");

            ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
            // The network and its info are saved before clearing, so the same network can be added
            // back later.
            Network network = manager.getAllNetworks()[0];
            NetworkInfo networkInfo = manager.getNetworkInfo(network);
            shadowOf(manager).clearAllNetworks();
            // Starts with no network at all; drainTasks lets every startup task finish before the
            // checks.
            Rifle.init(app, new UserStrategy(), true);
            TestSupport.drainTasks();

            Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
            assertTrue(shadowOf(app).hasReceiverForIntent(connectivity));
            assertTrue(server.fileNames.isEmpty());
            assertTrue(record.exists());

            shadowOf(manager).addNetwork(network, networkInfo);
            app.sendBroadcast(connectivity);
            // The broadcast is delivered on the main looper, so idling it runs the receiver.
            // drainTasks then waits for the tasks the receiver posted.
            shadowOf(Looper.getMainLooper()).idle();
            TestSupport.drainTasks();

            String recordZip = "JAVA_1000_" + CrashUtils.md5(record.getAbsolutePath()) + ".zip";
            // The stub keeps accepted files in insertion order, so the new record's zip is
            // expected to be sent before the leftover one.
            assertEquals(Arrays.asList(recordZip, "JAVA_5_left.zip"), Arrays.asList(server.files.keySet().toArray()));
            // A refused zip is tried twice, then kept for the next sweep.
            assertEquals(2, server.fileNames.stream().filter("JAVA_6_junk.zip"::equals).count());
            assertTrue(refused.exists());
            assertFalse(record.exists());
            assertFalse(leftover.exists());
            assertTrue(unmarked.exists());
            assertFalse(unreadable.exists());
            assertFalse(untyped.exists());
            assertFalse(notZip.exists());
        } finally {
            server.stop();
        }
    }

    /**
     * Makes a record folder holding a jvm.dmp and, when marked, the .auth marker file.
     */
    private static File record(File processDir, String name, boolean marked) throws Exception {
        File record = new File(processDir, name);
        record.mkdirs();
        CrashUtils.writeFile(new File(record, "jvm.dmp"), "[]");
        if (marked) {
            new File(record, ".auth").createNewFile();
        }
        return record;
    }
}
