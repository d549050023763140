// Stand-in for the Tencent chat UI kit (not Tencent's code): result callback of TUIKit calls, run on
// the main thread.
package com.tencent.qcloud.tim.uikit.base;

public interface IUIKitCallBack {
    void onSuccess(Object data);

    void onError(String module, int errCode, String errMsg);
}
