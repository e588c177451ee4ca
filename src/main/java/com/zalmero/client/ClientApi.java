package com.zalmero.client;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * JSON calls to the provider's API. Callbacks run on an OkHttp thread; json is never null.
 */
public final class ClientApi {
    public interface Callback { void onResult(boolean ok, JSONObject json, String msg); }

    private static final String BASE_URL = "https://client.example/api/";
    /** System property naming a server (e.g. http://127.0.0.1:8099) that every request goes to instead. */
    public static final String ORIGIN_PROPERTY = "client.api.origin";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private ClientApi() {}

    public static void get(String path, String token, Callback cb) { getAbsolute(BASE_URL + path, token, cb); }

    public static void post(String path, JSONObject body, String token, Callback cb) { postAbsolute(BASE_URL + path, body, token, cb); }

    public static void getAbsolute(String url, String token, Callback cb) { send(request(url, token).get(), cb); }

    public static void postAbsolute(String url, JSONObject body, String token, Callback cb) {
        send(request(url, token).post(RequestBody.create(String.valueOf(body), JSON)), cb);
    }

    private static Request.Builder request(String url, String token) {
        HttpUrl target = HttpUrl.get(url);
        String origin = System.getProperty(ORIGIN_PROPERTY, "");
        if (!origin.isEmpty()) {
            HttpUrl o = HttpUrl.get(origin);
            target = target.newBuilder().scheme(o.scheme()).host(o.host()).port(o.port()).build();
        }
        Request.Builder b = new Request.Builder().url(target);
        if (token != null && !token.isEmpty()) b.header("Authorization", "Bearer " + token);
        return b;
    }

    private static void send(Request.Builder request, Callback cb) {
        http.newCall(request.build()).enqueue(new okhttp3.Callback() {
            @Override public void onFailure(Call call, IOException e) {
                cb.onResult(false, new JSONObject(), "Network error: " + e.getMessage());
            }

            @Override public void onResponse(Call call, Response response) {
                int code = response.code();
                JSONObject json;
                try (Response r = response) {
                    json = new JSONObject(r.body().string());
                } catch (Exception e) {
                    cb.onResult(false, new JSONObject(), code >= 200 && code < 300 ? "Invalid server response" : "Server error (HTTP " + code + ")");
                    return;
                }
                boolean ok = code >= 200 && code < 300 && json.optBoolean("ok", true);
                cb.onResult(ok, json, json.optString("message", ok ? "" : "Server error (HTTP " + code + ")"));
            }
        });
    }
}
