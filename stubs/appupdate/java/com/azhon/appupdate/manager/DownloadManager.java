// Stand-in for AppUpdate (not served; not the library): download() fetches apkUrl with OkHttp 4
// into downloadPath/apkName on a background thread; events go to the configuration's
// OnDownloadListener on the main thread (looked up when each event is delivered, so a
// configuration set right after download() still hears them).
package com.azhon.appupdate.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.azhon.appupdate.config.UpdateConfiguration;
import com.azhon.appupdate.listener.OnDownloadListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadManager {
    private static DownloadManager instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String apkName, downloadPath, apkUrl;
    private int smallIcon;
    private UpdateConfiguration configuration = new UpdateConfiguration();
    private volatile boolean downloading;

    private DownloadManager() {}

    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) instance = new DownloadManager();
        return instance;
    }

    public DownloadManager setApkName(String name) { apkName = name; return this; }

    public DownloadManager setDownloadPath(String path) { downloadPath = path; return this; }

    public DownloadManager setApkUrl(String url) { apkUrl = url; return this; }

    /**
     * The icon is stored but nothing here reads it; AppUpdate uses it for its download
     * notification.
     */
    public DownloadManager setSmallIcon(int icon) { smallIcon = icon; return this; }

    public DownloadManager setConfiguration(UpdateConfiguration config) { configuration = config; return this; }

    private interface Event { void to(OnDownloadListener l); }

    private void tell(Event event) {
        main.post(() -> {
            OnDownloadListener l = configuration.getOnDownloadListener();
            if (l != null) event.to(l);
        });
    }

    public void download() {
        if (downloading) return;
        downloading = true;
        final String url = apkUrl;
        final File file = new File(downloadPath, apkName);
        new Thread(() -> {
            tell(OnDownloadListener::start);
            try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                if (!r.isSuccessful()) throw new IOException("HTTP " + r.code());
                File dir = file.getParentFile();
                if (!dir.exists() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
                int max = (int) r.body().contentLength(), done = 0, lastPercent = -1;
                byte[] buf = new byte[8192];
                try (InputStream in = r.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                    for (int n; (n = in.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                        done += n;
                        int percent = max > 0 ? (int) (done * 100L / max) : 0;
                        if (max > 0 && percent != lastPercent) {
                            lastPercent = percent;
                            final int progress = done;
                            tell(l -> l.downloading(max, progress));
                        }
                    }
                }
                tell(l -> l.done(file));
            } catch (Exception e) {
                tell(l -> l.error(e));
            } finally {
                downloading = false;
            }
        }).start();
    }
}
