// Stand-in for the Tencent IM SDK (not served as Java; not Tencent's code): callback of an IM call
// that returns no value. The in-process IM of V2TIMManager calls it on the main thread.
package com.tencent.imsdk.v2;

public interface V2TIMCallback {
    void onSuccess();

    void onError(int code, String desc);
}
