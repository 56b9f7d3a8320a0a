/*
 * Stand-in for the crash API server (uploadCrash, uploadCodeStart) and the settings server
 * (config), which can't be had here. It serves HTTPS on 127.0.0.1 with a key that the JDK's
 * keytool makes at start, parses what the library sends, keeps it, and answers
 * {"code":..,"message":..} from what it got: 10000 ok, 10005 a file it already has, 10002 missing
 * params (a file that is not a zip holding crash/basic.json counts as missing). /config answers
 * with the settings it was started with. It also makes this JVM's HTTPS clients trust its key.
 */
package com.mm.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class CrashApiServer {

    private static final Pattern NAME = Pattern.compile("; name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final String[] CRASH_PARAMS = {"appid", "appVersion", "platform", "crashType"};
    private static final String[] CODE_START_PARAMS = {"appid", "appVersion", "platform", "deviceId"};

    /** The path and requestDataSecret JSON of every request that had one, in arrival order. */
    private final List<String[]> received = Collections.synchronizedList(new ArrayList<String[]>());
    /** Every file name that reached /uploadCrash, accepted or not, in arrival order. */
    public final List<String> fileNames = Collections.synchronizedList(new ArrayList<String>());
    /** The files accepted, by name. */
    public final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());

    private final HttpsServer server;

    public CrashApiServer(String settings) throws Exception {
        char[] password = "stub-pass".toCharArray();
        File keyFile = File.createTempFile("crash-api", ".p12");
        keyFile.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keyFile.getPath(), "-storepass", "stub-pass", "-keypass", "stub-pass")
                .redirectErrorStream(true).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyFile)) {
            keyStore.load(in, password);
        }
        keyFile.delete();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/uploadCrash", this::uploadCrash);
        server.createContext("/uploadCodeStart", this::uploadCodeStart);
        server.createContext("/config", exchange -> answer(exchange, settings));
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    /** host:port, as the library's referee IPs take it. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The requestDataSecret params that reached one path, in arrival order. */
    public List<JSONObject> received(String path) throws JSONException {
        List<JSONObject> params = new ArrayList<>();
        synchronized (received) {
            for (String[] request : received) {
                if (request[0].equals(path)) {
                    params.add(new JSONObject(request[1]));
                }
            }
        }
        return params;
    }

    public void stop() {
        server.stop(0);
    }

    private void uploadCrash(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String params = null;
        String fileName = null;
        byte[] file = null;
        int boundaryAt = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (boundaryAt >= 0) {
            String boundary = "--" + contentType.substring(boundaryAt + "boundary=".length());
            for (String part : body.split(Pattern.quote(boundary))) {
                int headEnd = part.indexOf("\r\n\r\n");
                if (headEnd < 0 || !part.endsWith("\r\n")) {
                    continue;
                }
                String head = part.substring(0, headEnd);
                byte[] content = part.substring(headEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                Matcher name = NAME.matcher(head);
                Matcher fileNameMatcher = FILE_NAME.matcher(head);
                if (!name.find()) {
                    continue;
                }
                if (name.group(1).equals("requestDataSecret")) {
                    params = new String(content, StandardCharsets.UTF_8);
                } else if (name.group(1).equals("file") && fileNameMatcher.find()) {
                    fileName = fileNameMatcher.group(1);
                    file = content;
                }
            }
        }
        if (params != null) {
            received.add(new String[]{"/uploadCrash", params});
        }
        if (fileName != null) {
            fileNames.add(fileName);
        }
        if (!hasAll(params, CRASH_PARAMS) || file == null || !holdsBasicInfo(file)) {
            answer(exchange, 10002, "missing params");
        } else if (files.containsKey(fileName)) {
            answer(exchange, 10005, "file already uploaded");
        } else {
            files.put(fileName, file);
            answer(exchange, 10000, "ok");
        }
    }

    private void uploadCodeStart(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String params = null;
        for (String pair : body.split("&")) {
            if (pair.startsWith("requestDataSecret=")) {
                params = URLDecoder.decode(pair.substring("requestDataSecret=".length()), "UTF-8");
            }
        }
        if (params != null) {
            received.add(new String[]{"/uploadCodeStart", params});
        }
        if (hasAll(params, CODE_START_PARAMS)) {
            answer(exchange, 10000, "ok");
        } else {
            answer(exchange, 10002, "missing params");
        }
    }

    private static boolean hasAll(String params, String[] names) {
        if (params == null) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(params);
            for (String name : names) {
                if (!json.has(name)) {
                    return false;
                }
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private static boolean holdsBasicInfo(byte[] zip) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                if (entry.getName().equals("crash/basic.json")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void answer(HttpExchange exchange, int code, String message) throws IOException {
        answer(exchange, "{\"code\":" + code + ",\"message\":\"" + message + "\"}");
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
