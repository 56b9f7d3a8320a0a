/*
 * Runs ExampleApp under Robolectric against a local CrashApiServer, crashes a worker thread, waits
 * for an upload, then prints what the server got. The output shows the /uploadCrash form fields
 * and, for each kept zip, every entry's name and length, with the full text of JSON and logs/
 * entries. Nothing is asserted; the output is meant to be read.
 */
package com.mm.rifle.example;

import com.mm.rifle.CrashHandlerInstaller;
import com.mm.rifle.RefereeStore;
import com.mm.stub.CrashApiServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The host's part: runs ExampleApp under Robolectric with the crash API stand-in, crashes a worker
 * thread and prints what the stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {

    @Test
    public void crashAWorkerThread() throws Exception {
        // The "{}" given here is the body the server answers settings requests with.
        CrashApiServer server = new CrashApiServer("{}");
        try {
            // Points https requests at this server, since RequestConfig tries the stored addresses
            // for a scheme before the URL as given.
            RefereeStore.saveHttpIps("https", Collections.singletonList(server.address()));
            // Robolectric's shadowed android.util.Log lines print to stdout, next to the results
            // printed below.
            ShadowLog.stream = System.out;
            // join only waits for the worker to end; the upload may finish later, which is why the
            // loop below polls.
            Thread worker = new Thread(CrashHandlerInstaller::crashForTest, "worker");
            worker.start();
            worker.join();
            // Polls every 100 ms for at most 300 rounds, about 30 seconds, and stops as soon as
            // the server holds a file.
            for (int i = 0; i < 300 && server.files.isEmpty(); i++) {
                Thread.sleep(100);
            }

            for (JSONObject params : server.received("/uploadCrash")) {
                System.out.println("stand-in received /uploadCrash " + params);
            }
            for (Map.Entry<String, byte[]> file : server.files.entrySet()) {
                System.out.println("stand-in kept " + file.getKey() + ":");
                try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file.getValue()))) {
                    for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                        // readAllBytes reads only the current entry, because ZipInputStream
                        // reports end of stream at each entry's end.
                        String content = new String(zip.readAllBytes(), "UTF-8");
                        System.out.println("  " + entry.getName() + " (" + content.length() + " chars)"
                                + (entry.getName().endsWith(".json") || entry.getName().contains("logs/") ? ": " + content.trim() : ""));
                    }
                }
            }
        } finally {
            server.stop();
        }
    }
}
