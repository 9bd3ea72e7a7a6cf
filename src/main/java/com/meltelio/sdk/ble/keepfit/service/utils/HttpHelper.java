/*
 * Runs HTTP GET and JSON POST requests, each on a new plain thread with a new DefaultHttpClient,
 * and hands the status and body to a callback. The callback runs on that background thread, so UI
 * work inside it must be posted to the main thread. An IOException reaches the callback as status
 * -1 with an empty body. Any other exception is only printed, and the callback is never called.
 */
package com.meltelio.sdk.ble.keepfit.service.utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpHelper {

    /**
     * statusCode is the HTTP status, or -1 when the request failed with an I/O error.
     */
    public interface StringCallback {
        void onResponse(int statusCode, String body);
    }

    public interface ByteCallback {
        void onResponse(int statusCode, byte[] body);
    }

    // 获取字符串数据
    public static void getStringAsync(String url, StringCallback callback) {
        new Thread(() -> {
            HttpGet get = new HttpGet(url);
            try {
                HttpResponse response = new DefaultHttpClient().execute(get);
                int statusCode = response.getStatusLine().getStatusCode();
                // EntityUtils.toString throws IllegalArgumentException for a null entity; the
                // catch below only prints it, so no callback follows.
                String body = EntityUtils.toString(response.getEntity());
                callback.onResponse(statusCode, body);
            } catch (IOException e) {
                e.printStackTrace();
                callback.onResponse(-1, "");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    // 获取字节流数据
    public static void getBytesAsync(String url, ByteCallback callback) {
        new Thread(() -> {
            HttpGet get = new HttpGet(url);
            try {
                HttpResponse response = new DefaultHttpClient().execute(get);
                int statusCode = response.getStatusLine().getStatusCode();
                // The whole body is buffered into one array; an I/O failure yields an empty array,
                // not null.
                byte[] body = EntityUtils.toByteArray(response.getEntity());
                callback.onResponse(statusCode, body);
            } catch (IOException e) {
                e.printStackTrace();
                callback.onResponse(-1, new byte[0]);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    // 发送 JSON 数据的异步方法
    public static void postJsonAsync(String url, JSONObject json, StringCallback callback) {
        new Thread(() -> {
            HttpPost post = new HttpPost(url);
            try {
                // The JSON text goes out with StringEntity's default content type and charset; no
                // application/json header is set.
                StringEntity entity = new StringEntity(json.toString());
                post.setEntity(entity);

                HttpResponse response = new DefaultHttpClient().execute(post);
                int statusCode = response.getStatusLine().getStatusCode();
                String body = EntityUtils.toString(response.getEntity());
                callback.onResponse(statusCode, body);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // The server could not be reached: the caller hears it as a refusal (status -1),
                // so the licence checks posted here stay shut.
                callback.onResponse(-1, "");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
}
