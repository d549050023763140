// Stand-in for AppUpdate (not served; not the library): download options. This stand-in shows no
// notification or toast of its own (its only caller turns both off); it keeps the listener.
package com.azhon.appupdate.config;

import com.azhon.appupdate.listener.OnDownloadListener;

public class UpdateConfiguration {
    private boolean showNotification = true, showBgdToast = true;
    private OnDownloadListener onDownloadListener;

    public UpdateConfiguration setShowNotification(boolean show) { showNotification = show; return this; }

    public UpdateConfiguration setShowBgdToast(boolean show) { showBgdToast = show; return this; }

    public UpdateConfiguration setOnDownloadListener(OnDownloadListener listener) { onDownloadListener = listener; return this; }

    public OnDownloadListener getOnDownloadListener() { return onDownloadListener; }
}
