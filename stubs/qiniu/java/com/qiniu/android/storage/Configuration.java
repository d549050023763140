// Stand-in for the Qiniu Android SDK (not the library): upload settings. The upload URL comes from
// the JVM system property app.upload.url (default: Qiniu's public upload host, scheme by useHttps).
// This stand-in always sends the file in one form upload, so the resumable-upload settings are kept
// only as given.
package com.qiniu.android.storage;

public final class Configuration {
    public final int connectTimeout, responseTimeout, concurrentTaskCount;
    public final boolean useHttps, useConcurrentResumeUpload;

    private Configuration(Builder b) {
        connectTimeout = b.connectTimeout;
        responseTimeout = b.responseTimeout;
        useHttps = b.useHttps;
        useConcurrentResumeUpload = b.useConcurrentResumeUpload;
        concurrentTaskCount = b.concurrentTaskCount;
    }

    public String uploadUrl() {
        return System.getProperty("app.upload.url", (useHttps ? "https" : "http") + "://upload.qiniup.com/");
    }

    public static class Builder {
        private int connectTimeout = 10, responseTimeout = 60, concurrentTaskCount = 3;
        private boolean useHttps = true, useConcurrentResumeUpload;

        /** Seconds. */
        public Builder connectTimeout(int seconds) { connectTimeout = seconds; return this; }

        /** Seconds. */
        public Builder responseTimeout(int seconds) { responseTimeout = seconds; return this; }

        public Builder useHttps(boolean value) { useHttps = value; return this; }

        public Builder useConcurrentResumeUpload(boolean value) { useConcurrentResumeUpload = value; return this; }

        public Builder concurrentTaskCount(int count) { concurrentTaskCount = count; return this; }

        public Configuration build() { return new Configuration(this); }
    }
}
