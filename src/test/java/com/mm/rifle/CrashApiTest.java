/*
 * Tests the network side against one local CrashApiServer, held in a static field and created on
 * first use. Before each test, the server's address is stored as the https referee IP, Rifle is
 * initialised with a version name containing '+', and queued tasks are drained so that init's
 * requests have run. Tests that point RefereeStore elsewhere restore the server's address in
 * finally, because the other tests depend on it.
 */
package com.mm.rifle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.mm.rifle.http.HttpClient;
import com.mm.rifle.http.Interceptor;
import com.mm.rifle.http.Request;
import com.mm.rifle.http.Response;
import com.mm.rifle.interceptor.RequestConfig;
import com.mm.stub.CrashApiServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The server API, reached through the stored referee IPs. */
@RunWith(RobolectricTestRunner.class)
public class CrashApiTest {

    /**
     * The body the server answers settings requests with; fetchRefereeConfig must return it
     * unchanged.
     */
    private static final String SETTINGS = "{\"version\":3,\"interval\":600}";
    private static CrashApiServer server;

    @Before
    public void init() throws Exception {
        // Created only on the first run; later runs reuse it because the field is static.
        if (server == null) {
            server = new CrashApiServer(SETTINGS);
        }
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.storeHttpsIps(app, server.address());
        UserStrategy strategy = new UserStrategy();
        strategy.setVersionName("2.0+rc");
        strategy.setVersionCode("20");
        // The version name and code reach the server as appVersion "2.0+rc(20)".
        Rifle.init(app, strategy, true);
        // Waits for the tasks init queued, such as the code-start report, before any test checks
        // the server.
        TestSupport.drainTasks();
    }

    @Test
    public void initReportsCodeStart() throws Exception {
        // Init sends exactly one code-start report.
        List<JSONObject> received = server.received("/uploadCodeStart");
        assertEquals(1, received.size());
        JSONObject params = received.get(0);
        assertEquals(Config.processName, params.getString("appid"));
        // Sent as a form field, so the '+' must arrive encoded.
        assertEquals("2.0+rc(20)", params.getString("appVersion"));
        assertEquals(1, params.getInt("platform"));
        assertEquals(CrashUtils.getMmuid(Config.appContext), params.getString("deviceId"));
        assertTrue(params.getString("deviceId").length() > 0);
    }

    @Test
    public void fetchRefereeConfigGivesTheSettingsOrNullWhenNothingAnswers() throws Exception {
        // With the server's address stored, the referee IP answers with SETTINGS.
        assertEquals(SETTINGS, CrashApi.fetchRefereeConfig());

        // The stored port refuses connections and the fallback request as given gets no usable
        // answer either, so fetchRefereeConfig returns null.
        RefereeStore.saveHttpIps("https", Collections.singletonList(closedAddress()));
        try {
            assertNull(CrashApi.fetchRefereeConfig());
        } finally {
            RefereeStore.saveHttpIps("https", Collections.singletonList(server.address()));
        }
    }

    @Test
    public void requestConfigTriesStoredIpsInOrderThenTheRequestAsGiven() {
        final List<String> tried = new ArrayList<>();
        // The last interceptor records each URL it sees: port 1 throws, port 2 answers 200, and
        // any other port answers 503.
        Interceptor answer = chain -> {
            String url = chain.request().getUrl();
            tried.add(url);
            if (url.contains(":1/")) {
                throw new IllegalStateException("refused");
            }
            return new Response(url.contains(":2/") ? 200 : 503, url);
        };
        Request request = new Request.Builder().setUrl("https://settings.example/config?v=1")
                .addInterceptor(new RequestConfig()).addInterceptor(answer).build();

        // Trace: :1 throws and is logged, :3 gives 503, :2 gives 200 and wins, so :4 is never
        // tried.
        RefereeStore.saveHttpIps("https", Arrays.asList("127.0.0.1:1", "127.0.0.1:3", "127.0.0.1:2", "127.0.0.1:4"));
        try {
            assertEquals("https://127.0.0.1:2/config?v=1", HttpClient.executeWithInterceptors(request).getBody());
            assertEquals(Arrays.asList("https://127.0.0.1:1/config?v=1", "https://127.0.0.1:3/config?v=1",
                    "https://127.0.0.1:2/config?v=1"), tried);

            tried.clear();
            // With only a failing IP stored, RequestConfig falls back to the request as given and
            // returns that last answer, 503, even though it is not a success.
            RefereeStore.saveHttpIps("https", Arrays.asList("127.0.0.1:3"));
            assertEquals(503, HttpClient.executeWithInterceptors(request).getCode());
            assertEquals(Arrays.asList("https://127.0.0.1:3/config?v=1", "https://settings.example/config?v=1"), tried);
        } finally {
            RefereeStore.saveHttpIps("https", Collections.singletonList(server.address()));
        }
    }

    @Test
    public void uploadCrashSendsNothingOfflineAndReturnsAnyAnswer() throws Exception {
        // Any file works here; its content is not a zip, and the server's answer to it carries
        // code 10002, which the caller must judge.
        File junk = File.createTempFile("JAVA_1_junk", ".zip");
        CrashUtils.writeFile(junk, "not a zip");

        ConnectivityManager manager = Config.appContext.getSystemService(ConnectivityManager.class);
        Network network = manager.getAllNetworks()[0];
        NetworkInfo networkInfo = manager.getNetworkInfo(network);
        // With every network removed, uploadCrash returns code 0 and a null body without reaching
        // the server; finally puts the network back for the steps that follow.
        shadowOf(manager).clearAllNetworks();
        try {
            Response offline = CrashApi.uploadCrash(junk, CrashType.JAVA);
            assertEquals(0, offline.getCode());
            assertNull(offline.getBody());
            assertTrue(server.fileNames.isEmpty());
        } finally {
            shadowOf(manager).addNetwork(network, networkInfo);
        }

        // The server refuses it; the caller still gets the answer to judge.
        Response refused = CrashApi.uploadCrash(junk, CrashType.JAVA);
        assertEquals(200, refused.getCode());
        assertEquals(10002, new JSONObject(refused.getBody()).getInt("code"));
    }

    @Test
    public void errorStatusOrRefusedConnectionGivesAnEmptyResponse() throws Exception {
        // A path the live server does not serve and a refused port both end as code 0 with an
        // empty body, so callers cannot tell the two failures apart.
        for (String url : Arrays.asList("https://" + server.address() + "/missing", "https://" + closedAddress() + "/config")) {
            Response response = HttpClient.executeWithInterceptors(new Request.Builder().setUrl(url).build());
            assertEquals(url, 0, response.getCode());
            assertEquals("", response.getBody());
        }
    }

    private static String closedAddress() throws Exception {
        // Binding port 0 gets a free port, and closing the socket frees it again, so the address
        // refuses connections unless something else binds it in between.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "127.0.0.1:" + socket.getLocalPort();
        }
    }
}
