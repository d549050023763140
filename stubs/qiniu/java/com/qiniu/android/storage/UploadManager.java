// Stand-in for the Qiniu Android SDK (not the library): put() sends the file, its key and the
// upload token as a multipart form (fields file, key, token) to the configured upload URL with
// OkHttp 4, and completes on the main thread with the JSON answer.
package com.qiniu.android.storage;

import android.os.Handler;
import android.os.Looper;
import com.qiniu.android.http.ResponseInfo;
import java.io.File;
import java.util.concurrent.TimeUnit;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONObject;

public final class UploadManager {
    private final Configuration config;
    private final OkHttpClient client;
    private final Handler main = new Handler(Looper.getMainLooper());

    public UploadManager(Configuration config) {
        this.config = config;
        client = new OkHttpClient.Builder()
                .connectTimeout(config.connectTimeout, TimeUnit.SECONDS)
                .readTimeout(config.responseTimeout, TimeUnit.SECONDS)
                .build();
    }

    /** options: per-upload options; the app passes none (null). */
    public void put(File file, String key, String token, UpCompletionHandler handler, Object options) {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("key", key)
                .addFormDataPart("token", token)
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(file, MediaType.get("application/octet-stream")))
                .build();
        Request request = new Request.Builder().url(config.uploadUrl()).post(body).build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, java.io.IOException e) {
                finish(new ResponseInfo(-1, e.toString(), null));
            }

            @Override
            public void onResponse(Call call, Response response) {
                int code = response.code();
                try (Response r = response) {
                    String text = r.body().string();
                    JSONObject json = text.isEmpty() ? null : new JSONObject(text);
                    finish(new ResponseInfo(code, r.isSuccessful() ? null : (json != null ? json.optString("error", text) : "HTTP " + code), json));
                } catch (Exception e) {
                    finish(new ResponseInfo(code, e.toString(), null));
                }
            }

            private void finish(ResponseInfo info) {
                main.post(() -> handler.complete(key, info, info.response));
            }
        });
    }
}
