// Stand-in for okhttputils (not served; not the library): get().url(u).build().execute(cb) runs a
// real GET with OkHttp 4; the callback is told on the main thread.
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;
import com.zhy.http.okhttp.callback.FileCallBack;
import java.io.IOException;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static GetBuilder get() { return new GetBuilder(); }

    public static class GetBuilder {
        private String url;

        public GetBuilder url(String url) { this.url = url; return this; }

        public RequestCall build() { return new RequestCall(new Request.Builder().url(url).build()); }
    }

    public static class RequestCall {
        private final Request request;

        RequestCall(Request request) { this.request = request; }

        public void execute(FileCallBack callback) {
            // The id is fixed at 0 and the callback's onBefore and onAfter are never called,
            // unlike okhttputils, which passes the id set on the builder and calls both around
            // each request.
            final int id = 0;
            CLIENT.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    MAIN.post(() -> callback.onError(call, e, id));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try (Response r = response) {
                        if (!r.isSuccessful()) throw new IOException("HTTP " + r.code());
                        java.io.File file = callback.saveFile(r.body(), (p, total) -> MAIN.post(() -> callback.inProgress(p, total, id)));
                        MAIN.post(() -> callback.onResponse(file, id));
                    } catch (Exception e) {
                        MAIN.post(() -> callback.onError(call, e, id));
                    }
                }
            });
        }
    }
}
