/*
 * Holds what HttpClient needs to send one request: the URL string and its parsed URL, form params,
 * an optional file with its form field name, and interceptors. Builder gathers the values and
 * build parses the URL, while newBuilder copies a request back into a Builder so a changed request
 * can be made from it.
 */
package com.mm.rifle.http;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Request {

    private String url;
    private URL parsedUrl;
    private Map<String, String> params;
    private File file;
    private String fileKey;
    private Interceptor[] interceptors;

    private Request(Builder builder) {
        this.url = builder.url;
        try {
            // The URL is parsed at build time, so a malformed URL makes build throw a
            // RuntimeException wrapping MalformedURLException instead of failing later in
            // HttpClient.
            this.parsedUrl = new URL(this.url);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        this.file = builder.file;
        this.fileKey = builder.fileKey;
        this.params = builder.params;
        // Interceptors are copied into a new array, so adding to the Builder afterwards does not
        // change this request; the field stays null when none were added.
        this.interceptors = builder.interceptors == null ? null : builder.interceptors.toArray(new Interceptor[]{});
    }

    @Override
    public String toString() {
        // Interceptors are left out of this string.
        return "Request{" +
                "urlString='" + url + '\'' +
                ", file=" + file +
                ", fileKey='" + fileKey + '\'' +
                ", params=" + params +
                '}';
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public String getUrl() {
        return url;
    }

    public URL getParsedUrl() {
        return parsedUrl;
    }

    public File getFile() {
        return file;
    }

    public String getFileKey() {
        return fileKey;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public Interceptor[] getInterceptors() {
        return interceptors;
    }

    public static final class Builder {
        private String url;
        private File file;
        private String fileKey;
        private Map<String, String> params;
        private List<Interceptor> interceptors;

        public Builder() {

        }

        public Builder(Request request) {
            this.url = request.url;
            this.file = request.file;
            this.fileKey = request.fileKey;
            // The params map and the file are shared with the source request, not copied, while
            // the interceptor list is a new copy, so addInterceptor leaves the source untouched.
            this.params = request.params;

            if (request.interceptors != null) {
                this.interceptors = new ArrayList<>(Arrays.asList(request.interceptors));
            }
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setFile(File file) {
            this.file = file;
            return this;
        }

        public Builder setFileKey(String fileKey) {
            this.fileKey = fileKey;
            return this;
        }

        public Builder setParams(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public Builder addInterceptor(Interceptor interceptor) {
            if (interceptors == null) {
                interceptors = new ArrayList<>();
            }

            interceptors.add(interceptor);
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }
}
