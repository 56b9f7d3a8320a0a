/*
 * Sends a POST and reads the whole response body as text, with an optional chain of interceptors
 * in front. executeWithInterceptors appends a final interceptor that calls execute, starts a
 * RealInterceptorChain at index 0, and turns an IOException into a Response with code 0 and an
 * empty body. execute picks the body format from the request: multipart when a file is attached
 * and exists, a URL-encoded form when only params are given, and an empty body otherwise. The
 * streams and the connection are released in execute's finally block.
 */
package com.mm.rifle.http;

import android.text.TextUtils;

import com.mm.rifle.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

public class HttpClient {

    /**
     * Always POST. Sends a multipart body when a file is attached, otherwise the params as a
     * URL-encoded form. Checked exceptions escape undeclared through sneakyThrow.
     */
    public static Response execute(Request request) {
        HttpURLConnection conn = null;
        InputStream in = null;
        DataOutputStream dos = null;
        OutputStreamWriter outputStreamWriter = null;
        BufferedWriter writer = null;
        BufferedReader reader = null;
        String fileKey = request.getFileKey();
        File file = request.getFile();
        Map<String, String> params = request.getParams();
        Logger.info("http request: %s", request.getUrl());
        // The file part is sent only when fileKey is non-empty and the file exists; otherwise the
        // params go as a form and the file is ignored.
        boolean hasFile = !TextUtils.isEmpty(fileKey) && file != null && file.exists();
        boolean hasParams = params != null && !params.isEmpty();
        URL url = request.getParsedUrl();

        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            /* 允许Input、Output */
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Connecting and reading each time out after 15 seconds.
            conn.setReadTimeout(15 * 1000);
            conn.setConnectTimeout(15 * 1000);
            String boundary = null;
            if (hasFile) {
                // A random UUID serves as the boundary so it is unlikely to occur inside the
                // params or the file bytes.
                boundary = UUID.randomUUID().toString(); //内容边界标识符

                conn.setUseCaches(false);
                conn.setRequestProperty("Charset", "utf-8");
                conn.setRequestProperty("connection", "keep-alive");
                conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            } else {
                conn.setRequestProperty("Accept-Charset", "UTF-8");
            }

            conn.connect();

            OutputStream out = conn.getOutputStream();

            // Part order is each param part, then the file part, then the closing boundary
            // "--<boundary>--".
            if (hasFile) {
                dos = new DataOutputStream(out);
                StringBuilder builder = new StringBuilder();
                // The body starts with a CRLF before the first boundary line; all of this text,
                // param values included, is encoded with the platform default charset by
                // getBytes().
                builder.append("\r\n");
                if (params != null) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        builder.append("--").append(boundary).append("\r\n");
                        builder.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"").append("\r\n");
                        builder.append("Content-Type: text/plain; charset=utf-8\r\n");
                        builder.append("Content-Transfer-Encoding: 8bit\r\n");
                        builder.append("\r\n");
                        builder.append(entry.getValue());
                        builder.append("\r\n");
                    }
                }

                builder.append("--");
                builder.append(boundary);
                builder.append("\r\n");
                // The file part's headers name the form field fileKey and give the file's own name
                // as filename.
                builder.append("Content-Disposition: form-data; name=\"").append(fileKey).append("\"; filename=\"").append(file.getName()).append("\"").append("\r\n");
                builder.append("Content-Type: application/octet-stream; charset=utf-8\r\n");
                builder.append("\r\n");

                dos.write(builder.toString().getBytes());

                in = new FileInputStream(file);
                byte[] buffer = new byte[1024];
                int len;
                // total is only logged; the loop streams the file in 1 KB chunks without checking
                // it against the length.
                long total = file.length();
                Logger.info("total=" + total);

                while ((len = in.read(buffer)) != -1) {
                    dos.write(buffer, 0, len);
                }

                // A CRLF ends the file data, then "--boundary--" closes the multipart body.
                dos.write("\r\n".getBytes());
                dos.write(("--" + boundary + "--\r\n").getBytes());
                dos.flush();

            } else if (hasParams) {
                outputStreamWriter = new OutputStreamWriter(out);
                writer = new BufferedWriter(outputStreamWriter);

                String separator = "";
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    String key = URLEncoder.encode(entry.getKey(), "UTF-8");
                    String value = URLEncoder.encode(entry.getValue(), "UTF-8");

                    // Example: params {a=1, b=x y} are written as "a=1&b=x+y", in the map's
                    // iteration order.
                    writer.write(separator + key + "=" + value);
                    separator = "&";
                }

                writer.flush();
            } else {
                // With neither a file nor params the body is empty, but the request is still a
                // POST with output enabled.
                out.flush();
            }

            int responseCode = conn.getResponseCode();

            // Lines are joined without separators, so a body "a\nb" comes back as "ab". For status
            // codes of 400 and above getInputStream throws an IOException, which leaves through
            // sneakyThrow.
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }


            return new Response(responseCode, builder.toString());
        } catch (Throwable t) {
            // Every throwable, checked IOExceptions included, is rethrown unchanged once the
            // finally block has run.
            throw sneakyThrow(t);
        } finally {
            // The connection is disconnected first, then the file stream, reader and writers are
            // closed; each failure is only logged so the remaining closes still run.
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Throwable t) {
                    Logger.printError(t);
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.printError(e);
                }
            }

            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.printError(e);
                }
            }

            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException e) {
                    Logger.printError(e);
                }
            }

            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Logger.printError(e);
                }
            }

            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e) {
                    Logger.printError(e);
                }
            }
        }
    }

    public static Response executeWithInterceptors(Request request) {
        final Interceptor finalCallInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) {
                return execute(chain.request());
            }
        };

        Interceptor[] interceptors;
        Interceptor[] requestInterceptors = request.getInterceptors();
        if (requestInterceptors == null || requestInterceptors.length == 0) {
            interceptors = new Interceptor[]{finalCallInterceptor};
        } else {
            // The request's interceptors run in their given order, with the network call always
            // last; each one must call chain.proceed to reach the next.
            interceptors = Arrays.copyOf(requestInterceptors, requestInterceptors.length + 1);
            interceptors[interceptors.length - 1] = finalCallInterceptor;
        }
        Interceptor.Chain chain = new RealInterceptorChain(0, interceptors, request);
        try {
            // Only IOExceptions become a code-0 response; other exceptions from interceptors or
            // execute propagate, and Errors are not caught at all.
            return interceptors[0].intercept(chain);
        } catch (Exception e) {
            // execute() rethrows IOExceptions without declaring them
            if (!(e instanceof IOException)) {
                throw e;
            }
            Logger.printError(e);
            return new Response(0, "");
        }
    }

    /**
     * Rethrows any throwable, checked or not, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
