/*
 * Runs one crash end to end. It inits the library against a local CrashApiServer, marks an
 * activity as active, and crashes a worker thread. It then checks that the server got one zip
 * whose form fields and entries describe a JAVA crash, and that the uploading folder was left
 * empty.
 */
package com.mm.rifle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.mm.stub.CrashApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipFile;

/** A crash after init goes to the server at once. */
@RunWith(RobolectricTestRunner.class)
public class CrashUploadTest {

    @Test
    public void crashIsUploadedAtOnce() throws Exception {
        CrashApiServer server = new CrashApiServer("{}");
        try {
            Application app = RuntimeEnvironment.getApplication();
            TestSupport.storeHttpsIps(app, server.address());
            Rifle.init(app, new UserStrategy(), false);
            TestSupport.drainTasks();
            // A resumed activity marks the app active, so the crash upload is waited for in full.
            Robolectric.buildActivity(Activity.class).setup();
            // The resume must have stamped lastActiveTime less than 3000 ms ago for the app to
            // count as active here.
            assertTrue(System.currentTimeMillis() - Config.crashStore.getLastActiveTime() < 3000);

            Thread worker = new Thread(CrashHandlerInstaller::crashForTest, "worker");
            worker.start();
            worker.join();
            // Drains the tasks the crash queued, so the upload has finished before the assertions
            // run.
            TestSupport.drainTasks();

            assertEquals(1, server.files.size());
            JSONObject params = server.received("/uploadCrash").get(0);
            // The form field carries CrashType.JAVA's numeric value, while basic.json inside the
            // zip holds the name "JAVA".
            assertEquals(CrashType.JAVA.getValue(), params.getInt("crashType"));
            assertEquals(Config.processName, params.getString("appid"));
            // ZipFile needs a file on disk, so the received bytes are written to a temp file
            // first.
            File received = File.createTempFile("received", ".zip");
            try (FileOutputStream out = new FileOutputStream(received)) {
                out.write(server.files.values().iterator().next());
            }
            try (ZipFile zip = new ZipFile(received)) {
                assertEquals("JAVA", new JSONObject(TestSupport.read(zip, "crash/basic.json")).getString("crashType"));
                assertNotNull(zip.getEntry("crash/jvm.dmp"));
            }
            // A successful upload leaves nothing behind in the uploading folder.
            assertEquals(0, CrashUtils.getUploadingDir().list().length);
        } finally {
            server.stop();
        }
    }
}
