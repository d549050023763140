// Stand-in for okhttputils (not served; not the library): writes the response body to
// destDir/fileName and reports progress (0..1), failure or the finished file.
package com.zhy.http.okhttp.callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import okhttp3.Call;
import okhttp3.ResponseBody;

public abstract class FileCallBack {
    public interface Progress { void update(float progress, long total); }

    private final String destDir, fileName;

    public FileCallBack(String destDir, String fileName) {
        this.destDir = destDir;
        this.fileName = fileName;
    }

    public void inProgress(float progress, long total, int id) {}

    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(File response, int id);

    /** Runs on the download thread. */
    public File saveFile(ResponseBody body, Progress progress) throws IOException {
        File dir = new File(destDir);
        // Two downloads into one new folder may both create it: only a folder still missing is an error.
        if (!dir.mkdirs() && !dir.isDirectory()) throw new IOException("cannot create " + dir);
        File file = new File(dir, fileName);
        long total = body.contentLength(), done = 0;
        int lastPercent = -1;
        byte[] buf = new byte[8192];
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
                done += n;
                int percent = total > 0 ? (int) (done * 100 / total) : 0;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    progress.update(total > 0 ? done * 1f / total : 0f, total);
                }
            }
        }
        return file;
    }
}
