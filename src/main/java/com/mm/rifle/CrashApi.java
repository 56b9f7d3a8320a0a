/*
 * Sends crash reports and status pings to a remote API and fetches the remote config. uploadCrash
 * runs on the caller's thread, while reportCodeStart posts its request to TaskExecutor. Both build
 * a parameter map, which sendRequest turns into one JSON string stored under a single form key,
 * and send it through HttpClient with a RequestConfig interceptor. The status code in the reply
 * body is only logged. Failure paths return an empty Response with status 0 instead of null, so
 * callers can read the result without a null check.
 */
package com.mm.rifle;

import android.text.TextUtils;

import com.mm.rifle.interceptor.RequestConfig;
import com.mm.rifle.http.HttpClient;
import com.mm.rifle.http.Request;
import com.mm.rifle.http.Response;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashApi {

  /**
   * Blocks until the upload finishes. The crash file goes under the form key "file", and the JSON
   * parameters go under the key held in the local variable key.
   */
  public static Response uploadCrash(File crashFile, CrashType crashType) {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("appid", Config.processName);
    params.put("appVersion", CrashUtils.getVersionName(Config.appContext, Config.strategy));
    // The platform value is fixed at 1 for every request built in this class.
    params.put("platform", 1);
    params.put("crashType", crashType.getValue());

    String url = "https://crash-api.example/uploadCrash";
    String key = "requestDataSecret";
    return sendRequest(url, key, params, "file", crashFile);
  }

  public static void reportCodeStart() {
    // Runs on TaskExecutor so the caller does not wait on the network. The Response is discarded.
    TaskExecutor.post(new Runnable() {
      @Override
      public void run() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("appid", Config.processName);
        params.put("appVersion", CrashUtils.getVersionName(Config.appContext, Config.strategy));
        params.put("platform", 1);
        params.put("deviceId", CrashUtils.getMmuid(Config.appContext));


        String url = "https://crash-api.example/uploadCodeStart";
        String key = "requestDataSecret";
        requestWithParams(url, key, params);
      }
    });
  }

  private static Response requestWithParams(String url, String key, Map<String, Object> params) {
    // Callers with a null key or null map get the same empty status-0 Response that sendRequest
    // returns on failure.
    if (key == null || params == null) {
      Logger.info("failed request server api, due error key or params");
      return new Response(0, null);
    }
    // With no file key and no file, only the parameter path can make the request go out, so an
    // empty map ends in the final failure branch of sendRequest.
    return sendRequest(url, key, params, null, null);
  }

  private static Response sendRequest(String url, String key, Map<String, Object> params, String fileKey, File file) {
    // Checked before anything is built, so with no connection nothing is sent and an empty
    // status-0 Response comes back.
    if (!NetworkUtil.isNetworkAvailable(Config.appContext)) {
      Logger.info("network is not available");
      return new Response(0, null);
    }
    // A request goes out when either part is usable: a key with a non-empty map, or a file key
    // with a file. For example, uploadCrash with an empty map but a crash file still sends the
    // file.
    boolean hasValidParams = key != null && params != null && !params.isEmpty();
    boolean hasValidFile = fileKey != null && file != null;

    if (hasValidParams || hasValidFile) {
      Map<String, String> paramsMap = null;
      if (hasValidParams) {
        paramsMap = new HashMap<String, String>();
        String jsonParams = toJsonString(params);
        // If JSON conversion fails, the map stays empty but the request is still sent, carrying
        // the file if one was given.
        if (jsonParams != null) {
          paramsMap.put(key, jsonParams);
        }
      }

      //执行request
      Response response = HttpClient.executeWithInterceptors(new Request.Builder()
              .setUrl(url)
              .setFile(file)
              .setFileKey(fileKey)
              .addInterceptor(new RequestConfig())
              .setParams(paramsMap)
              .build()
      );

      //检查response的合法性
      if (response != null && response.isSuccessful() && !TextUtils.isEmpty(response.getBody())) {
        // The body must be a JSON object with an int "code" and a string "message". If either is
        // missing, a JSONException is thrown, only logged, and the response is still returned.
        try {
          JSONObject json = new JSONObject(response.getBody());
          final int code = json.getInt("code");
          final String msg = json.getString("message");
          Logger.info("server api request result: %s", msg);
          // The code only chooses a log line. Every successful HTTP response is returned unchanged
          // whatever code it holds.
          switch (code) {
            case 10000: Logger.info("server api request success"); break;
            case 10005: Logger.info("server api request failed, for upload repetitive"); break;
            case 10002: Logger.info("server api request failed, for params error"); break;
            case 10003: Logger.info("server api request failed, for auth failed"); break;
            case 10001: Logger.info("server api request failed, for server error"); break;
            default: Logger.info("server api request failed, unknown code: %d", code); break;
          }
        } catch (JSONException e) {
          Logger.printError(e);
        }
      } else {
        Logger.warn("request server error, response: %s", response == null ? "null" : response.toString());
      }

      // A null result from HttpClient is replaced, so sendRequest never returns null.
      return response == null ? new Response(0, null) : response;
    }
    Logger.info("failed request server api, due error key or params");
    return new Response(0, null);
  }

  private static String toJsonString(Map<String, Object> params) {
    JSONObject jsonObj = new JSONObject();
    // Copies each entry into a JSONObject. It gives up and returns null on the first entry
    // JSONObject.put rejects, so the JSON is either complete or absent.
    Iterator<Map.Entry<String, Object>> it = params.entrySet().iterator();
    while(it.hasNext()){
      Map.Entry<String, Object> item = it.next();
      try {
        jsonObj.put(item.getKey(), item.getValue());
      } catch (JSONException e) {
        Logger.printError(e);
        return null;
      }
    }
    return jsonObj.toString();
  }

  /**
   * 获取下发的配置
   */
  public static String fetchRefereeConfig(){
    // Unlike sendRequest, this does no network check. It returns the raw body on success and null
    // otherwise, including when HttpClient returns null.
    Response response = HttpClient.executeWithInterceptors(new Request.Builder()
        .setUrl("https://settings.example/config")
        .addInterceptor(new RequestConfig())
        .build()
    );
    if(response != null && response.isSuccessful()){
      return response.getBody();
    }
    return null;
  }

}
