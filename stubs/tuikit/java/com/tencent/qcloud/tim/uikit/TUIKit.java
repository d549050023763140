// Stand-in for the Tencent chat UI kit's entry point (not Tencent's code): holds the settings, logs
// in through the in-process IM (V2TIMManager) and hands the logged-in user's conversation list to the
// app's NoticeShowCallBack whenever messages change.
package com.tencent.qcloud.tim.uikit;

import android.content.Context;

import com.tencent.imsdk.v2.V2TIMCallback;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.qcloud.tim.uikit.base.IUIKitCallBack;
import com.tencent.qcloud.tim.uikit.config.TUIKitConfigs;
import com.tencent.qcloud.tim.uikit.modules.conversation.base.ConversationInfo;

public class TUIKit {
    private static final TUIKitConfigs configs = new TUIKitConfigs();
    private static NoticeShowCallBack notice;
    private static final Runnable noticeWatcher = () -> {
        String user = V2TIMManager.getInstance().getLoginUser();
        if (notice != null && user != null) notice.noticeShowCb(ConversationInfo.listOf(user));
    };

    public static TUIKitConfigs getConfigs() {
        return configs;
    }

    public static void init(Context context, int appId, TUIKitConfigs configs, NoticeShowCallBack callBack) {
        notice = callBack;
        V2TIMManager.getInstance().removeChangeWatcher(noticeWatcher);
        V2TIMManager.getInstance().addChangeWatcher(noticeWatcher);
    }

    public static void login(String userid, String usersig, IUIKitCallBack callback) {
        V2TIMManager.getInstance().login(userid, usersig, new V2TIMCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess(null);
            }

            @Override
            public void onError(int code, String desc) {
                callback.onError("login", code, desc);
            }
        });
    }
}
