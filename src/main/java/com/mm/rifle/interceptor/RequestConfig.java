package com.mm.rifle.interceptor;

import com.mm.rifle.Logger;
import com.mm.rifle.RefereeStore;
import com.mm.rifle.http.Interceptor;
import com.mm.rifle.http.Request;
import com.mm.rifle.http.Response;

import java.net.URL;

/**
 * Sends the request to each address stored for its scheme in RefereeStore, in order, keeping
 * path and query. The first 2xx response wins; otherwise the request goes out as given.
 */
public class RequestConfig implements Interceptor {

    @Override
    public Response intercept(Chain chain) {
        Request request = chain.request();
        URL url = request.getParsedUrl();
        for (String ip : RefereeStore.getHttpIps(url.getProtocol())) {
            try {
                Response response = chain.proceed(request.newBuilder()
                        .setUrl(url.getProtocol() + "://" + ip + url.getFile())
                        .build());
                if (response != null && response.isSuccessful()) {
                    return response;
                }
            } catch (Exception e) {
                // HttpClient throws an IOException for a refused connection or an error status.
                Logger.printError(e);
            }
        }
        return chain.proceed(request);
    }
}
