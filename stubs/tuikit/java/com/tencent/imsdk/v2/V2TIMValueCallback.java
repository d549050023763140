// Stand-in for the Tencent IM SDK (not served as Java; not Tencent's code): callback of an IM call
// that returns a value, called on the main thread by the in-process IM of V2TIMManager.
package com.tencent.imsdk.v2;

public interface V2TIMValueCallback<T> {
    void onSuccess(T t);

    void onError(int code, String desc);
}
